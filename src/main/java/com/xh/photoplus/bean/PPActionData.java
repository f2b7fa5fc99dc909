/*
 * Pairs an action with a remaining-use count and the message to show once the uses run out, and
 * passes between components as a Parcelable. A count below zero means unlimited. consumeDoNum
 * lowers only positive counts, so 2 becomes 1, then 0, after which canDo is false, while -1 stays
 * -1. Parcelling writes the enum ordinal, the count and the message in the order the Parcel
 * constructor reads them back.
 */
package com.xh.photoplus.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.xh.photoplus.PPAction;

/**
 * 动作及其使用次数：doNum 小于 0 不限次数，等于 0 不能再用（提示 cantDoMsg）
 */
public class PPActionData implements Parcelable {
    private final PPAction action;
    private int doNum;
    private final String cantDoMsg;

    public PPActionData(PPAction action) {
        this(action, -1, null);
    }

    public PPActionData(PPAction action, int doNum, String cantDoMsg) {
        this.action = action;
        this.doNum = doNum;
        // The default message calls getNorStr, so the action must not be null when no message is
        // given.
        this.cantDoMsg = cantDoMsg != null ? cantDoMsg : action.getNorStr() + "次数已用完";
    }

    protected PPActionData(Parcel in) {
        // The ordinal maps back to the same action only while both sides share the enum's
        // declaration order.
        this(PPAction.values()[in.readInt()], in.readInt(), in.readString());
    }

    public PPAction getAction() {
        return action;
    }

    public String getCantDoMsg() {
        return cantDoMsg;
    }

    public boolean canDo() {
        return doNum != 0;
    }

    public void consumeDoNum() {
        if (doNum > 0) {
            doNum--;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(action.ordinal());
        dest.writeInt(doNum);
        dest.writeString(cantDoMsg);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PPActionData> CREATOR = new Creator<PPActionData>() {
        @Override
        public PPActionData createFromParcel(Parcel in) {
            return new PPActionData(in);
        }

        @Override
        public PPActionData[] newArray(int size) {
            return new PPActionData[size];
        }
    };
}
