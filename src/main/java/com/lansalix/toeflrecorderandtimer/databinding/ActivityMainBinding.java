/*
 * Binds activity_main's preparation time, recording time and button to a ToeflRecordingModel
 * through a bitmask of dirty flags. The constructor finds the views, routes the button's click
 * here under source id 1 and marks everything dirty. setRecordingFlowModel stores the model and
 * marks everything dirty again. When a registered LiveData changes, onFieldChange sets that
 * field's bit, and the next executeBindings clears all bits, re-registers the four LiveData fields
 * and copies their values into the views. Nothing is bound while the model is null.
 */
package com.lansalix.toeflrecorderandtimer.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lansalix.toeflrecorderandtimer.R;
import com.lansalix.toeflrecorderandtimer.generated.callback.OnClickListener;
import com.lansalix.toeflrecorderandtimer.model.ToeflRecordingModel;

/**
 * Binds activity_main.xml to a ToeflRecordingModel as the data binding compiler would: each of the
 * model's four LiveData fields is observed, and the button's click toggles the recording flow.
 */
public class ActivityMainBinding extends ViewDataBinding implements OnClickListener.Listener {
    private final TextView preparationTime;
    private final TextView recordingTime;
    private final Button recordingButton;
    /**
     * Null until setRecordingFlowModel; executeBindings returns early while it is null.
     */
    private ToeflRecordingModel mRecordingFlowModel;
    // Bits 0-3 are the LiveData fields, bit 4 the model itself.
    private long mDirtyFlags = 0x1fL;

    public ActivityMainBinding(DataBindingComponent bindingComponent, View root) {
        // Four local field ids, 0 to 3, which are the ids executeBindings registers the LiveData
        // fields under.
        super(bindingComponent, root, 4);
        preparationTime = root.findViewById(R.id.preparation_time);
        recordingTime = root.findViewById(R.id.recording_time);
        recordingButton = root.findViewById(R.id.recording_button);
        // Source id 1 is passed along but _internalCallbackOnClick ignores it, as this is the only
        // click source.
        recordingButton.setOnClickListener(new OnClickListener(this, 1));
        // Tags the root so the binding can be found again from its view.
        setRootTag(root);
        // Marks all five bits dirty, so the first pass binds every view once a model is set.
        invalidateAll();
    }

    public void setRecordingFlowModel(ToeflRecordingModel recordingFlowModel) {
        mRecordingFlowModel = recordingFlowModel;
        invalidateAll();
    }

    public ToeflRecordingModel getRecordingFlowModel() {
        return mRecordingFlowModel;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1f is binary 11111, bits 0 to 4.
            mDirtyFlags = 0x1fL;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Refuses every id, so the model can only be given through setRecordingFlowModel.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            // For example, a change to the button text (local id 2) sets bit 0x4; returning true
            // lets the base class schedule a rebind.
            mDirtyFlags |= 1L << localFieldId;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared before reading the values, so a change that arrives during this pass sets a
            // bit again and brings another pass.
            mDirtyFlags = 0;
        }
        ToeflRecordingModel model = mRecordingFlowModel;
        if (model == null) return;
        updateLiveDataRegistration(0, model.getPreparationTime());
        updateLiveDataRegistration(1, model.getRecordingTime());
        updateLiveDataRegistration(2, model.getRecordingButtonText());
        updateLiveDataRegistration(3, model.getCanChangeTime());
        // A null value counts as false, which disables both time views.
        boolean canChangeTime = Boolean.TRUE.equals(model.getCanChangeTime().getValue());
        preparationTime.setText(model.getPreparationTime().getValue());
        preparationTime.setEnabled(canChangeTime);
        recordingTime.setText(model.getRecordingTime().getValue());
        recordingTime.setEnabled(canChangeTime);
        // Only the label changes; the button itself stays enabled in every state.
        recordingButton.setText(model.getRecordingButtonText().getValue());
    }

    @Override
    public void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // A click before a model is set does nothing.
        if (mRecordingFlowModel != null) mRecordingFlowModel.toggleRecordingFlow();
    }
}
