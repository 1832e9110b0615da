/*
 * Builds a popup menu from notes_popup_menu anchored at the given view and shows it at once from
 * the constructor. After showing, reflection reaches the support PopupMenu's internal helper and
 * its list popup, then shifts the list left by its own width. A chosen item calls the edit or
 * delete action of the barcode or notes fragment, passing the stored row position.
 */
package com.bellalia.customview;

import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.fragment.task.AddBarCodesFragment;
import com.bellalia.fragment.task.AddNotesFragment;
import com.bellalia.utility.Log;

import java.lang.reflect.Field;

/**
 * Popup window to show Menu with Edit and Delete option.
 */
public class EditDeleteMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {

    /**
     * Item ids kept as constant fields so they can serve as switch case labels in onMenuItemClick.
     */
    private final int iEdit = R.id.iEdit;
    private final int iDelete = R.id.iDelete;
    private TaskActivity activity;
    private Fragment fragment;
    private int position;

    public EditDeleteMenu(TaskActivity taskActivity, Fragment fragment, int pos, View view) {
        super(taskActivity, view);
        this.activity = taskActivity;
        this.fragment = fragment;
        this.position = pos;
        init();
    }

    /**
     * Inflates the menu, registers itself as the click listener and shows the menu. Any reflection
     * failure below is logged as a warning, and the menu keeps its default placement.
     */
    public void init() {
        getMenuInflater().inflate(R.menu.notes_popup_menu, getMenu());
        setOnMenuItemClickListener(this);
        show();

        Object menuHelper = null;
        try {
            Field field = PopupMenu.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            menuHelper = field.get(this);
        } catch (Exception e) {
            Log.w("Custom PopUp", "error forcing menu icons to show" + e);
        }
        if (menuHelper != null) {

            try {
                Field field = menuHelper.getClass().getDeclaredField("mPopup");
                field.setAccessible(true);
                Object listPopup = field.get(menuHelper);
                Class<?>[] argTypes = new Class[]{int.class};

                Class listPopupClass = listPopup.getClass();

                // For example, a list popup 300 px wide gets a horizontal offset of -300, which
                // moves it left by its full width. show is invoked again so the popup, already
                // open, takes the new offset.
                int popWidth = (Integer) listPopupClass.getDeclaredMethod("getWidth").invoke(listPopup);
                listPopupClass.getDeclaredMethod("setHorizontalOffset", argTypes).invoke(listPopup, -popWidth);
                listPopupClass.getDeclaredMethod("show").invoke(listPopup);

            } catch (Exception e) {
                Log.w("Got into it", "Unable to force offset" + e);
            }
        }
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Fragments other than the two handled types are ignored, and the click is reported as
        // handled in every case.
        switch (item.getItemId()) {

            case iEdit:
                if (fragment instanceof AddBarCodesFragment) {
                    AddBarCodesFragment barCodesFragment = (AddBarCodesFragment) fragment;
                    barCodesFragment.editAction(position);
                } else if (fragment instanceof AddNotesFragment) {
                    AddNotesFragment addNotesFragment = (AddNotesFragment) fragment;
                    addNotesFragment.editNoteAction(position);
                }
                break;
            case iDelete:
                if (fragment instanceof AddBarCodesFragment) {
                    AddBarCodesFragment barCodesFragment = (AddBarCodesFragment) fragment;
                    barCodesFragment.deleteAction(position);
                } else if (fragment instanceof AddNotesFragment) {
                    AddNotesFragment addNotesFragment = (AddNotesFragment) fragment;
                    addNotesFragment.deleteNoteAction(position);
                }
                break;
        }
        return true;
    }

}
