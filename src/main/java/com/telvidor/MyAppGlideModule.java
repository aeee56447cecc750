/*
 * Declares the single app-level Glide module and adds no custom registry or option setup of its
 * own.
 */
package com.telvidor;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Lets Glide's annotation processor generate com.telvidor.GlideApp. No manifest modules are used.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
