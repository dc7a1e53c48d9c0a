package com.dratetro.internal.android.tutorial;

/**
 * A tutorial page that asks for its Android permissions before the user moves on.
 */
public class PermissionStep extends Step {
    public String[] permissions = new String[0];
}
