package com.dorvalor.payclient;

/**
 * Base of the pay client's screens shown as a dialog (the manifest gives them a dialog theme),
 * with BaseActivity's loading dialog.
 */
public abstract class AbstractDialogActivity extends BaseActivity {
}
