package com.jalvotec.android.common.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the maker's Android library: visits a view and all its descendants.
 */
public class LayoutTraverser {

    public interface Processor {
        void process(View view);
    }

    private final Processor processor;

    private LayoutTraverser(Processor processor) {
        this.processor = processor;
    }

    public static LayoutTraverser build(Processor processor) {
        return new LayoutTraverser(processor);
    }

    public void traverse(View root) {
        processor.process(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                traverse(group.getChildAt(i));
            }
        }
    }
}
