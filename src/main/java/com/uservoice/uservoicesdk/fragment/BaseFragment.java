/*
 * A base fragment that runs a fixed setup sequence from onCreateView: it inflates the layout id a
 * subclass supplies, then calls init, setupViews, setupListeners and loadData in that order, then
 * focuses the root view. The activity is held from onAttach to onDetach and is used by the toast
 * helpers, which reuse one Toast. findViewById searches the inflated root, so it only works after
 * onCreateView has run.
 */
package com.uservoice.uservoicesdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public abstract class BaseFragment extends Fragment {


    protected static final String TAG = BaseFragment.class.getName();

    private Activity activity;

    protected abstract void init();

    protected abstract int getLayoutId();

    protected abstract void setupViews(View rootView);

    protected abstract void setupListeners();

    protected abstract void loadData();

    private View rootView;
    private boolean hasRestoredState;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Subclasses must supply a layout resource.
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setHasOptionsMenu(true);

            if (savedInstanceState != null && !hasRestoredState) {
                hasRestoredState = true;
            }

            // Restoring runs before inflation and before the setup hooks, so subclasses can read
            // restored values in init and setupViews.
            if (savedInstanceState != null) {
                onRestoreInstanceState(savedInstanceState);
            }

            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(layoutId, container, false);
            init();
            // rootView is already assigned here, so setupViews and the later hooks can use
            // findViewById.
            setupViews(rootView);
            setupListeners();
            loadData();
            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();
            return rootView;
        } else {
            // Reached when getLayoutId returns 0.
            throw new IllegalArgumentException(
                    "You must overwrite setupLayout() method.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the fragment from holding a detached activity; showToast
        // checks isAdded first, so it does not use the null.
        this.activity = null;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Hook for subclasses.
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @SuppressWarnings("unchecked")
    public final <E extends View> E findViewById(int id) {
        // Unchecked cast to whatever type the caller assigns to, so a mismatch fails with
        // ClassCastException at the call site; it throws NullPointerException before onCreateView
        // has set rootView.
        return (E) rootView.findViewById(id);
    }

    Toast toast;

    protected void showToast(String message) {
        if (this.isAdded()) {
            // The first call creates the toast with the activity; later calls only change its
            // text, so quick messages replace each other instead of queueing.
            if (toast == null) {
                toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
            } else {
                toast.setText(message);
            }
            toast.show();
        }

    }

    protected void showToastResource(int resourceId) {
        if (this.isAdded()) {
            showToast(getString(resourceId));
        }
    }


}
