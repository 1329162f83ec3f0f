package com.mirelix.fcmpush.provider;

import androidx.core.content.FileProvider;

/**
 * content provider to facilitate sharing files to other apps.
 */
public class MirelixProvider extends FileProvider
{
    /**
     * Always reports successful creation, whatever the superclass returns.
     */
    @Override
    public boolean onCreate()
    {
        super.onCreate();
        return true;
    }
}
