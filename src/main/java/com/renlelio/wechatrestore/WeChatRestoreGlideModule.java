package com.renlelio.wechatrestore;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/** Lets the glide compiler generate GlideApp in this package. */
@GlideModule
public final class WeChatRestoreGlideModule extends AppGlideModule {
}
