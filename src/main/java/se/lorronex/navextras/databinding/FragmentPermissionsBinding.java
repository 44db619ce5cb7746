/*
 * Holds the views of the permissions screen, each looked up by id once when the binding is built,
 * together with the view model set on it. The static inflate builds the layout and then the
 * binding over the layout's top view. Callers read the public view fields directly and get or set
 * the model through the accessor pair. The setter only stores the reference.
 */
package se.lorronex.navextras.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import se.lorronex.navextras.R;
import se.lorronex.navextras.gui.PermissionsViewModel;

/**
 * Binding for layout fragment_permissions, as the data-binding compiler makes it.
 */
public class FragmentPermissionsBinding extends ViewDataBinding {
    public final TextView tvWelcome;
    public final TextView tvWelcomeBody;
    public final TextView tvTitle;
    public final TextView tvDescription;
    public final Button btn;
    public final ProgressBar progressBar;
    private PermissionsViewModel viewModel;

    protected FragmentPermissionsBinding(View root) {
        super(root);
        tvWelcome = root.findViewById(R.id.tvWelcome);
        tvWelcomeBody = root.findViewById(R.id.tvWelcomeBody);
        tvTitle = root.findViewById(R.id.tvTitle);
        tvDescription = root.findViewById(R.id.tvDescription);
        btn = root.findViewById(R.id.btn);
        progressBar = root.findViewById(R.id.progressBar);
    }

    public static FragmentPermissionsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        View view = inflater.inflate(R.layout.fragment_permissions, root, attachToRoot);
        // With attachToRoot, LayoutInflater.inflate returns the parent rather than the new layout,
        // so the layout's view is taken as the parent's last child. Root must then be non-null.
        return new FragmentPermissionsBinding(attachToRoot ? root.getChildAt(root.getChildCount() - 1) : view);
    }

    public PermissionsViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(PermissionsViewModel viewModel) {
        this.viewModel = viewModel;
    }
}
