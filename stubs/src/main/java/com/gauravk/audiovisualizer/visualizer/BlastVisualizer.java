// Stand-in for the audio-visualizer view library (com.gauravk.audiovisualizer; not served): a plain View.
package com.gauravk.audiovisualizer.visualizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BlastVisualizer extends View {

    public BlastVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
