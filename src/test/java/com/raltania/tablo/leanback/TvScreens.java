package com.raltania.tablo.leanback;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/** For the TV job tests: the shown fragment of a type, looked up through the child fragment managers. */
public final class TvScreens {

    private TvScreens() {}

    /**
     * Searches depth first and checks a fragment before its children. A hidden match is not
     * returned, but its child fragments are still searched.
     */
    public static <T extends Fragment> T shown(FragmentManager fragments, Class<T> type) {
        for (Fragment fragment : fragments.getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) return type.cast(fragment);
            // Only an added fragment is walked into, because getChildFragmentManager throws on a
            // fragment that is not attached.
            if (fragment.isAdded()) {
                T found = shown(fragment.getChildFragmentManager(), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown view with this id, or null. */
    public static View shownById(View root, int id) {
        // A hidden view hides its whole subtree, so nothing below it is searched.
        if (!root.isShown()) return null;
        if (root.getId() == id) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shownById(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown fragments' class names and the visible text, for failure messages. */
    public static String describe(FragmentManager fragments, View screen) {
        StringBuilder names = new StringBuilder();
        collect(fragments, names);
        return names + " text=" + com.raltania.stubs.hosts.AppRun.visibleText(screen);
    }

    /**
     * Walks every added fragment the same way as shown(). Hidden fragments add no name but may
     * have visible children.
     */
    private static void collect(FragmentManager fragments, StringBuilder names) {
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment.isVisible()) names.append(fragment.getClass().getSimpleName()).append(' ');
            if (fragment.isAdded()) collect(fragment.getChildFragmentManager(), names);
        }
    }

    /** Waits until a fragment of the type is shown and the same one stays for a second (the app done swapping panes). */
    public static <T extends Fragment> boolean settled(FragmentManager fragments, Class<T> type, long timeoutMs) throws InterruptedException {
        // One wall-clock deadline covers all the retries, so timeoutMs bounds the whole wait.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // An array so the lambda can keep the fragment it found.
            Fragment[] first = new Fragment[1];
            if (!com.raltania.stubs.hosts.AppRun.runUntil(() -> (first[0] = shown(fragments, type)) != null, end - System.currentTimeMillis())) return false;
            // The result is ignored. This waits up to a second for a different fragment, or none,
            // to take its place.
            com.raltania.stubs.hosts.AppRun.runUntil(() -> shown(fragments, type) != first[0], 1_000);
            // The same instance after that second means the panes are settled. Otherwise the loop
            // looks again with the time left.
            if (shown(fragments, type) == first[0]) return true;
        }
        return false;
    }

    /** Runs the app until the condition holds; fails with what the screen shows then. */
    public static void await(FragmentManager fragments, View screen, java.util.function.BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The failure message lists the visible fragments and texts at the moment of the timeout.
        if (!com.raltania.stubs.hosts.AppRun.runUntil(done, timeoutMs)) throw new AssertionError("screen: " + describe(fragments, screen));
    }
}
