package com.dalmebex.common;

//interface for client to read data
public interface ResponseListener {
    public void onResponse(int requestCode, String message);
}
