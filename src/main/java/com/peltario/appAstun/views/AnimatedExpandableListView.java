package com.peltario.appAstun.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.HashMap;
import java.util.Map;

/**
 * ExpandableListView whose groups can open and close by growing or shrinking the height of their
 * child rows. Only adapters that extend AnimatedExpandableListAdapter are animated.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final int DURACION_ANIMACION = 300;

    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
    }

    public boolean expandGroupWithAnimation(int groupPos) {
        if (adapter == null || isGroupExpanded(groupPos) || adapter.animaciones.get(groupPos) != null) {
            return expandGroup(groupPos);
        }
        // The child rows register themselves when the list asks the adapter for them.
        animar(groupPos, new Animacion(0f), true);
        return expandGroup(groupPos);
    }

    public boolean collapseGroupWithAnimation(int groupPos) {
        if (adapter == null || !isGroupExpanded(groupPos)) {
            return collapseGroup(groupPos);
        }
        // A second tap while the group is still closing is ignored.
        if (adapter.animaciones.get(groupPos) != null) {
            return false;
        }

        Animacion animacion = new Animacion(1f);
        int posicionGrupo = getFlatListPosition(getPackedPositionForGroup(groupPos));
        for (int i = 1; i <= adapter.getRealChildrenCount(groupPos); i++) {
            View vista = getChildAt(posicionGrupo + i - getFirstVisiblePosition());
            if (vista != null) {
                animacion.vistas.put(vista, vista.getHeight());
            }
        }
        animar(groupPos, animacion, false);
        return true;
    }

    /**
     * Runs the height fraction of the group's rows to 1 (expand) or 0 (collapse). A collapsing
     * group is really collapsed only at the end, and every animated row gets its natural height back.
     */
    private void animar(final int grupo, final Animacion animacion, final boolean expandir) {
        final AnimatedExpandableListAdapter adaptador = adapter;
        adaptador.animaciones.put(grupo, animacion);

        ValueAnimator animador = ValueAnimator.ofFloat(animacion.fraccion, expandir ? 1f : 0f);
        animador.setDuration(DURACION_ANIMACION);
        animador.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                animacion.fraccion = (float) valueAnimator.getAnimatedValue();
                for (Map.Entry<View, Integer> entrada : animacion.vistas.entrySet()) {
                    entrada.getKey().getLayoutParams().height = animacion.altura(entrada.getValue());
                    entrada.getKey().requestLayout();
                }
            }
        });
        animador.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                adaptador.animaciones.remove(grupo);
                for (View vista : animacion.vistas.keySet()) {
                    vista.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    vista.requestLayout();
                }
                if (!expandir) {
                    collapseGroup(grupo);
                }
            }
        });
        animador.start();
    }

    /**
     * Rows of one animated group with their full heights, and the fraction of it they show now.
     */
    private static class Animacion {
        final Map<View, Integer> vistas = new HashMap<>();
        float fraccion;

        Animacion(float fraccion) {
            this.fraccion = fraccion;
        }

        int altura(int alturaCompleta) {
            return Math.round(alturaCompleta * fraccion);
        }
    }

    /**
     * Subclasses give their child rows through getRealChildView and getRealChildrenCount; this
     * class sizes the rows of a group that is being animated.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        private final SparseArray<Animacion> animaciones = new SparseArray<>();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View vista = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);

            // A recycled row may still belong to another group's animation.
            boolean animada = false;
            for (int i = 0; i < animaciones.size(); i++) {
                animada |= animaciones.valueAt(i).vistas.remove(vista) != null;
            }

            Animacion animacion = animaciones.get(groupPosition);
            if (animacion == null && !animada) {
                return vista;
            }

            ViewGroup.LayoutParams params = vista.getLayoutParams();
            if (!(params instanceof AbsListView.LayoutParams)) {
                params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                vista.setLayoutParams(params);
            }
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            if (animacion != null) {
                int ancho = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
                vista.measure(ancho > 0 ? View.MeasureSpec.makeMeasureSpec(ancho, View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                animacion.vistas.put(vista, vista.getMeasuredHeight());
                params.height = animacion.altura(vista.getMeasuredHeight());
            }
            return vista;
        }
    }
}
