// Stand-in for the school platform app's open API (com.zalnerex.open): the platform's answer,
// errCode 0 when done, errorStr tells the user what happened.
package com.zalnerex.open.base;

public class BaseResponse {

    public int errCode;
    public String errorStr;
}
