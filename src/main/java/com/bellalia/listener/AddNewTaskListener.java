package com.bellalia.listener;

/**
 * A page of the create-task screen (pickup or delivery), as AddTaskActivity drives it.
 */
public interface AddNewTaskListener {

    void initializeTemplates(String[] templates);

    void addImage(String absolutePath);

    void removeImage(int position);

    /**
     * @return true when the page's input may be sent; otherwise the page shows what is wrong
     */
    boolean checkValidation();

    void focusEditText();

    /**
     * @return true when anything was filled in on the page
     */
    boolean isRequired();
}
