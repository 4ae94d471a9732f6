/*
 * Supplies the parts that viewModels() asks for lazily, reading them from the activity only when
 * they are requested.
 */
package unnamed;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function0;

/** What `by viewModels()` needs from an activity: 0 its factory, 1 its store. */
public final class ViewModelProducer implements Function0<Object> {
    private final ComponentActivity activity;
    private final int part;

    public ViewModelProducer(ComponentActivity activity, int part) {
        this.activity = activity;
        this.part = part;
    }

    @Override
    public Object invoke() {
        // 0 gives the factory; any other value gives the store.
        return part == 0 ? activity.getDefaultViewModelProviderFactory() : activity.getViewModelStore();
    }
}
