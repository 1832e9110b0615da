package com.bellalia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellalia.utility.Utils;

/**
 * A task's extras: {"invoice": "1" (the task has an invoice), "invoice_html": "<html>..."}. The
 * html comes with the getExtras call; setInvoice("") marks that there is none after all.
 */
public class Extras implements Parcelable {

    public static final Creator<Extras> CREATOR = new Creator<Extras>() {
        @Override
        public Extras createFromParcel(Parcel in) {
            return new Extras(in);
        }

        @Override
        public Extras[] newArray(int size) {
            return new Extras[size];
        }
    };
    private String invoice, invoice_html;

    public Extras() {
    }

    protected Extras(Parcel in) {
        invoice = in.readString();
        invoice_html = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(invoice);
        dest.writeString(invoice_html);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The invoice flag is set (not empty, not "0"), or its html has come.
     */
    public boolean hasInvoice() {
        String flag = Utils.assign(invoice).trim();
        return (!flag.isEmpty() && !flag.equals("0")) || !Utils.assign(invoice_html).trim().isEmpty();
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getInvoice_html() {
        return invoice_html;
    }
}
