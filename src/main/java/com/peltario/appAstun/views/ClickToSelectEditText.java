package com.peltario.appAstun.views;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Listable;

import java.util.List;

/**
 * Field that cannot be typed into: a click opens a list with the label of every item, and the
 * chosen one is shown as the text. Choosing an item, or selecting it by index from code, calls
 * the OnItemSelectedListener.
 */
public class ClickToSelectEditText<T extends Listable> extends TextInputEditText {

    private List<T> mItems;
    private int mSelectedIndex = -1;
    private OnItemSelectedListener<T> onItemSelectedListener;

    public interface OnItemSelectedListener<T> {
        void onItemSelectedListener(T item, int selectedIndex);
    }

    public ClickToSelectEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(false);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarLista();
            }
        });
    }

    private void mostrarLista() {
        if (mItems == null || mItems.isEmpty()) {
            return;
        }
        CharSequence[] etiquetas = new CharSequence[mItems.size()];
        for (int i = 0; i < etiquetas.length; i++) {
            etiquetas[i] = mItems.get(i).getLabel();
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getHint())
                .setItems(etiquetas, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelectedItemIndex(which);
                    }
                })
                .setNegativeButton(R.string.cancelar, null)
                .show();
    }

    /**
     * Replaces the list and clears the text and the selection.
     */
    public void setItems(List<T> items) {
        mItems = items;
        setText("");
    }

    public T getSelectedItem() {
        if (mItems == null || mSelectedIndex < 0 || mSelectedIndex >= mItems.size()) {
            return null;
        }
        return mItems.get(mSelectedIndex);
    }

    public void setSelectedItemIndex(int index) {
        T item = mItems.get(index);
        setText(item.getLabel());
        mSelectedIndex = index;
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelectedListener(item, index);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Emptying the text from code also drops the selection.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null || text.length() == 0) {
            mSelectedIndex = -1;
        }
        super.setText(text, type);
    }
}
