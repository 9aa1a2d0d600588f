package ag.a24h.widgets.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

/**
 * Base of the presenters of the EPG grids (VerticalGrid). Each row is a CommonViewHolder that
 * keeps its item and redraws it with update(): on bind, on every focus change, and when a screen
 * asks (a favourite toggled, the playing channel changed).
 */
public abstract class CommonPresenter extends Presenter {

    /**
     * Layout of one row.
     */
    protected abstract int layout();

    /**
     * The holder that draws this presenter's items.
     */
    protected abstract CommonViewHolder createViewHolder(View view);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout(), parent, false);
        return createViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        CommonViewHolder holder = (CommonViewHolder) viewHolder;
        holder.item = item;
        holder.view.setOnFocusChangeListener((v, hasFocus) -> holder.update());
        holder.bind();
        holder.update();
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        viewHolder.view.setOnFocusChangeListener(null);
        ((CommonViewHolder) viewHolder).item = null;
    }

    public abstract static class CommonViewHolder extends Presenter.ViewHolder {
        /**
         * The item bound last; null while unbound.
         */
        protected Object item;

        public CommonViewHolder(View view) {
            super(view);
        }

        /**
         * Fills the parts that do not change with focus (names, pictures).
         */
        protected void bind() {
        }

        /**
         * Redraws the states of the item: focus, playing, favourite, access.
         */
        public abstract void update();
    }
}
