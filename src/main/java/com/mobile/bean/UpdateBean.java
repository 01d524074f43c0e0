package com.mobile.bean;

/**
 * An available update, as the update dialogs read it.
 */
public class UpdateBean {
    private final String note;

    public UpdateBean(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }
}
