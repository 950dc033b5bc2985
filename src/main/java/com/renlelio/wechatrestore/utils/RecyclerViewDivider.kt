/*
 * A named subclass of DividerItemDecoration; orientation takes its HORIZONTAL or VERTICAL
 * constants.
 */
package com.renlelio.wechatrestore.utils

import android.content.Context
import android.support.v7.widget.DividerItemDecoration

class RecyclerViewDivider(context: Context, orientation: Int) : DividerItemDecoration(context, orientation)
