// Stands in for androidx.navigation.NavController (not served): graph XML of the app, fragment destinations, global actions.
package androidx.navigation;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.util.SparseIntArray;

import org.xmlpull.v1.XmlPullParser;

public class NavController {
    private final Fragment host;
    private final SparseArray<String> destinations = new SparseArray<>();
    private final SparseIntArray actions = new SparseIntArray();

    public NavController(Fragment host) {
        this.host = host;
    }

    public void setGraph(int graphResId) {
        int start = 0;
        try (XmlResourceParser p = host.getResources().getXml(graphResId)) {
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                // Every navigation tag sets start, so a nested graph's start overrides the outer
                // one in this stub; the library builds a nested graph as a destination of its own.
                if (p.getName().equals("navigation")) start = ref(p, "startDestination");
                else if (p.getName().equals("fragment")) destinations.put(ref(p, "id"), attr(p, "name"));
                else if (p.getName().equals("action")) actions.put(ref(p, "id"), ref(p, "destination"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read navigation graph", e);
        }
        FragmentManager fm = host.getChildFragmentManager();
        if (fm.findFragmentById(host.getId()) == null) {
            fm.beginTransaction().replace(host.getId(), instantiate(start, null)).commit();
        }
    }

    public void navigate(int resId) {
        navigate(resId, null);
    }

    public void navigate(int resId, Bundle args) {
        host.getChildFragmentManager().beginTransaction()
                .replace(host.getId(), instantiate(actions.get(resId, resId), args))
                .addToBackStack(null).commit();
    }

    public boolean navigateUp() {
        FragmentManager fm = host.getChildFragmentManager();
        if (fm.getBackStackEntryCount() == 0) return false;
        fm.popBackStack();
        return true;
    }

    private Fragment instantiate(int destId, Bundle args) {
        String cls = destinations.get(destId);
        if (cls == null) throw new IllegalArgumentException("navigation destination " + destId + " is unknown");
        return Fragment.instantiate(host.requireContext(), cls, args);
    }

    private static int ref(XmlResourceParser p, String name) {
        for (int i = 0; i < p.getAttributeCount(); i++) {
            if (name.equals(p.getAttributeName(i))) return p.getAttributeResourceValue(i, 0);
        }
        return 0;
    }

    private static String attr(XmlResourceParser p, String name) {
        for (int i = 0; i < p.getAttributeCount(); i++) {
            if (name.equals(p.getAttributeName(i))) return p.getAttributeValue(i);
        }
        return null;
    }
}
