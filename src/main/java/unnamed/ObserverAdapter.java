package unnamed;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

/** An Observer that hands each value to a function (8: the USB AP screen, 11: the USB AP card). */
public final class ObserverAdapter implements Observer<Object> {
    private final Function1<Object, ?> function;

    public ObserverAdapter(int owner, Function1<Object, ?> function) {
        this.function = function;
    }

    @Override
    public void onChanged(Object value) {
        function.invoke(value);
    }
}
