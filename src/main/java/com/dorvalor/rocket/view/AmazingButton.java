/*
 * Button that labels itself from an EpisodeEntity and holds a chosen flag that callers set and
 * read. Each constructor runs init, which loads a corner radius and a stroked paint from dimension
 * resources.
 */
package com.dorvalor.rocket.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.entity.EpisodeEntity;

public class AmazingButton extends Button {
    
    /**
     * Static, so one rectangle, radius and paint are shared by every instance, and each init call
     * replaces them with freshly loaded values.
     */
    private static RectF sRect;
    private static float sRound;
    private static Paint mStatePaint;
    private boolean isChoosed;
    private Context mContext;

    public AmazingButton(Context context) {
        super(context);
        init(context);
    }

    public AmazingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public AmazingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context){
        mContext = context;
        sRound = mContext.getResources().getDimension(R.dimen.amazingbtn_round);
        mStatePaint = new Paint();
        mStatePaint.setAntiAlias(true);
        mStatePaint.setStrokeWidth(getResources().getDimension(R.dimen.amazingbtn_border_inner_width));
    }
    
    /**
     * An item of workType 1 gets a numbered label built from orderNumber, or the more-episodes
     * label when isHeaderOrFooter is nonzero. Any other workType shows the episode name. A null
     * episode throws NullPointerException.
     */
    public void setEpisode(EpisodeEntity episode){
        if (episode.workType == 1) {
            if (episode.isHeaderOrFooter == 0) {
                setText(getResources().getString(R.string.episode_name,
                        episode.orderNumber));
            } else {
                setText(mContext.getString(R.string.more_episode));
            }
        } else {
            setText(episode.name);
        }
    }
    
    public boolean isChoosed() {
        return isChoosed;
    }

    /**
     * Only stores the flag: onDraw just delegates to Button, so changing it does not redraw
     * anything.
     */
    public void setChoosed(boolean isChoosed) {
        this.isChoosed = isChoosed;
    }

    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
