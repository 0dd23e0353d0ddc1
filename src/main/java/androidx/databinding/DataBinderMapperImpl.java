package androidx.databinding;

import android.view.View;

import com.lansalix.toeflrecorderandtimer.R;
import com.lansalix.toeflrecorderandtimer.databinding.ActivityMainBinding;

/**
 * Maps the app's one data-bound layout to its binding, as the data binding compiler's mapper
 * would; DataBindingUtil creates it by this name.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Any other layout id gives null, so DataBindingUtil finds a binding only for
        // activity_main.
        return layoutId == R.layout.activity_main ? new ActivityMainBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No layout binds several root views, so this form never maps.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
