// Stands in for ExoPlayer 2.x ui.PlayerView (not served): a FrameLayout with a shutter; renders nothing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private final View shutter;
    private Player player;
    private int resizeMode;
    private int shutterBackgroundColor = Color.BLACK;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shutter = new View(context);
        shutter.setBackgroundColor(shutterBackgroundColor);
        addView(shutter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) {
        // Only stores the player; the library's view shows its video and controls, while here the
        // shutter keeps covering everything.
        this.player = player;
    }

    public int getResizeMode() {
        return resizeMode;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public int getShutterBackgroundColor() {
        return shutterBackgroundColor;
    }

    public void setShutterBackgroundColor(int color) {
        shutterBackgroundColor = color;
        shutter.setBackgroundColor(color);
    }
}
