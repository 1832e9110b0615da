package com.bellalia.dialog;

import com.bellalia.appdata.Constants;

class AddImagesDialog$6 {
    /**
     * One slot per ActionEvent constant, sized from values() when the class loads.
     */
    static final int[] $SwitchMap$com$bellalia$appdata$Constants$ActionEvent = new int[Constants.ActionEvent.values().length];
}
