package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's listener (the QQ SDK is not served by any registry): the answer of the
 * QQ app to a login or share request.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
