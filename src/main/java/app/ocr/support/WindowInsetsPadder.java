package app.ocr.support;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

public final class WindowInsetsPadder implements InsetsListener {
    public int paddingTop;
    public final Object target;
    public int resourceId;

    public WindowInsetsPadder(View view) {
        this.target = view;
    }

    public WindowInsetsPadder(View view, int baseHeight, int basePaddingTop) {
        this.resourceId = baseHeight;
        this.target = view;
        this.paddingTop = basePaddingTop;
    }

    @Override
    public InsetsSnapshot onApplyWindowInsets(View view, InsetsSnapshot insets) {
        View targetView = (View) target;
        int insetTop = insets.impl.getInsets(519).top;
        int baseHeight = resourceId;
        if (baseHeight >= 0) {
            targetView.getLayoutParams().height = baseHeight + insetTop;
            targetView.setLayoutParams(targetView.getLayoutParams());
        }
        targetView.setPadding(targetView.getPaddingLeft(), paddingTop + insetTop, targetView.getPaddingRight(), targetView.getPaddingBottom());
        return insets;
    }

    public WindowInsetsPadder(Context context, XmlResourceParser xmlResourceParser) {
        target = new ArrayList();
        paddingTop = -1;
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(Xml.asAttributeSet(xmlResourceParser), Styleables.STATE_ATTRS);
        int indexCount = obtainStyledAttributes.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int index = obtainStyledAttributes.getIndex(i);
            if (index == 0) {
                resourceId = obtainStyledAttributes.getResourceId(index, resourceId);
            } else if (index == 1) {
                int resourceId = obtainStyledAttributes.getResourceId(index, paddingTop);
                paddingTop = resourceId;
                String resourceTypeName = context.getResources().getResourceTypeName(resourceId);
                context.getResources().getResourceName(resourceId);
                if ("layout".equals(resourceTypeName)) {
                    ConstraintSnapshot snapshot = new ConstraintSnapshot();
                    snapshot.copyFrom((ConstraintLayout) LayoutInflater.from(context).inflate(resourceId, null));
                }
            }
        }
        obtainStyledAttributes.recycle();
    }
}
