// Stands in for androidx.navigation.fragment.NavHostFragment (not served): a support Fragment hosting the graph's destinations.
package androidx.navigation.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

public class NavHostFragment extends Fragment {
    private NavController navController;

    public static NavHostFragment create(int graphResId) {
        NavHostFragment host = new NavHostFragment();
        Bundle args = new Bundle();
        args.putInt("graph", graphResId);
        host.setArguments(args);
        return host;
    }

    public static NavController findNavController(Fragment fragment) {
        for (Fragment f = fragment; f != null; f = f.getParentFragment()) {
            if (f instanceof NavHostFragment) return ((NavHostFragment) f).navController;
        }
        View v = fragment.getView();
        return Navigation.findNavController(v != null ? v : fragment.requireActivity().getWindow().getDecorView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navController = new NavController(this);
        // A host not made by create() has no arguments, so this throws NullPointerException; the
        // library's host starts without a graph instead.
        navController.setGraph(getArguments().getInt("graph"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setId(getId());
        view.setTag(navController);
        return view;
    }
}
