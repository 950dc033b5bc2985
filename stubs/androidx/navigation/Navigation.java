// Stands in for androidx.navigation.Navigation (not served): finds the NavController of a view.
package androidx.navigation;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import androidx.navigation.fragment.NavHostFragment;

public final class Navigation {
    private Navigation() {
    }

    public static NavController findNavController(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getTag() instanceof NavController) return (NavController) v.getTag();
        }
        // The library throws once no parent holds a controller; this stub falls back to the
        // activity's first top-level NavHostFragment.
        Context c = view.getContext();
        while (!(c instanceof FragmentActivity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        if (c instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) c).getSupportFragmentManager().getFragments()) {
                if (f instanceof NavHostFragment) return NavHostFragment.findNavController(f);
            }
        }
        throw new IllegalStateException("View " + view + " does not have a NavController set");
    }
}
