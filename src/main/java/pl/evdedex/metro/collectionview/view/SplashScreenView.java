package pl.evdedex.metro.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.ViewerException;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.DynamicSizedImageHref;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationState;

/**
 * Covers content while it loads: an optional title and thumbnail, the loading operation's progress
 * with a subtitle per operation state, or the error the load ended with.
 */
public class SplashScreenView extends FrameLayout {

    public enum AnimationType {
        /** The whole view fades out. */
        FADE_AND_HIDE,
        /** The title, thumbnail and progress fade out first, then the background. */
        TWO_STAGE_FADE_AND_HIDE
    }

    @Inject SettingsService _settingsService;

    private View _content;
    private ImageView _thumbnail;
    private TextView _title;
    private TextView _subtitle;
    private OperationProgressBar _progressBar;

    private Operation<?> _operation = null;
    private Map<OperationState, String> _stateTexts = null;

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _content = getChildAt(0);
        _thumbnail = (ImageView) findViewById(R.id.splash_thumbnail);
        _title = (TextView) findViewById(R.id.splash_title);
        _subtitle = (TextView) findViewById(R.id.splash_subtitle);
        _progressBar = (OperationProgressBar) findViewById(R.id.splash_progress);
    }

    /**
     * Call once after inflation: the thumbnail URL needs the injected settings.
     */
    public void postConstruct() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void setTitle(String title) {
        _title.setText(title);
    }

    /**
     * Loads the entity's thumbnail; a null href hides it.
     */
    public void setImageViewUrl(String entityId, DynamicSizedImageHref href) {
        String url = null;
        if (href != null && _settingsService != null) {
            try {
                url = _settingsService.createDeliveryUrl(entityId, href.getDefaultHref());
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, e, "Failed to create the splash screen thumbnail url");
            }
        }
        if (url == null) {
            _thumbnail.setVisibility(GONE);
        } else {
            _thumbnail.setVisibility(VISIBLE);
            Glide.with(getContext()).load(url).centerCrop().into(_thumbnail);
        }
    }

    /**
     * Shows the operation's progress; stateTexts, if given, names the subtitle for each state.
     */
    public void setOperation(Operation<?> operation, Map<OperationState, String> stateTexts) {
        _operation = operation;
        _stateTexts = stateTexts;
        _progressBar.setOperation(operation);
        removeCallbacks(_subtitleRunnable);
        _subtitleRunnable.run();
    }

    private final Runnable _subtitleRunnable = new Runnable() {
        @Override
        public void run() {
            final Operation<?> operation = _operation;
            if (operation != null && _stateTexts != null) {
                _subtitle.setText(_stateTexts.get(operation.getState()));
                if (!operation.isDone()) {
                    postDelayed(this, 200);
                }
            }
        }
    };

    /**
     * Replaces the progress with the error the load ended with.
     */
    public void setThrowable(Throwable throwable) {
        _operation = null;
        removeCallbacks(_subtitleRunnable);
        _progressBar.setOperation(null);
        _subtitle.setText(throwable instanceof ViewerException
                ? ((ViewerException) throwable).getUserFacingErrorMessage()
                : getResources().getString(R.string.exception_unexpectedException));
    }

    /**
     * Hides the view with the given animation; it is opaque again when next shown.
     */
    public void animate(AnimationType animationType) {
        final Runnable hide = new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                setAlpha(1.f);
                _content.setAlpha(1.f);
            }
        };
        final Runnable fadeOut = new Runnable() {
            @Override
            public void run() {
                animate().alpha(0.f).setDuration(300).withEndAction(hide);
            }
        };
        if (animationType == AnimationType.TWO_STAGE_FADE_AND_HIDE) {
            _content.animate().alpha(0.f).setDuration(200).withEndAction(fadeOut);
        } else {
            fadeOut.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(_subtitleRunnable);
        super.onDetachedFromWindow();
    }
}
