/*
 * Runs a floating overlay button that docks against a screen edge and opens a text-capture panel
 * in a second overlay window. Touches on the button are classified through the taps tracker as a
 * drag, a double tap that opens the app, or a single tap that waits out the double-tap timeout
 * before opening the panel. Each edit in the panel goes to the draft object, which persists
 * through the store callbacks into Inbox, and every user-facing close goes through dismiss, which
 * keeps the panel open while the draft refuses to be dismissed. Plain text dragged onto the button
 * or panel is saved straight to Inbox, and the docking side and height are kept in shared
 * preferences.
 */
package app.lanrirex.mobile;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;

public final class QuickCaptureService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final QuickCaptureState.Taps taps = new QuickCaptureState.Taps();
    /**
     * updatingInput is raised while code replaces the field's text, so the TextWatcher skips
     * draft.change for text the draft already holds or is meant to drop.
     */
    private boolean destroyed, dragging, right = true, updatingInput;
    /**
     * layoutDensity is the density that position.y was laid out with, so a configuration change
     * can turn the old pixel offset back into dp before rescaling.
     */
    private float layoutDensity, downX, downY;
    private int startX, startY;
    private EditText input;
    /**
     * pendingTap holds the delayed single-tap action so a second touch or a drag can remove it
     * from the handler.
     */
    private Runnable pendingTap;
    private TextView status;
    private WindowManager.LayoutParams position;
    private FrameLayout flower;
    private View panel;
    private ValueAnimator slide;
    private QuickCaptureState.Draft draft;
    private Bitmap brand;
    private WindowManager wm;
    /**
     * active is set only after the button window is added and cleared in onDestroy; volatile makes
     * the flag visible to reads from other threads.
     */
    static volatile boolean active;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Adding a TYPE_APPLICATION_OVERLAY window needs the draw-over-apps permission, so without
        // it the service stops at once.
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return START_NOT_STICKY; }
        // A repeated start command finds the button already built and returns, so no second
        // overlay window is added.
        if (flower != null) return START_NOT_STICKY;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutDensity = getResources().getDisplayMetrics().density;
        // The draft is seeded from the saved id and text, with empty strings when nothing was
        // saved; its store callbacks route saving and draft writes to Inbox.
        draft = new QuickCaptureState.Draft(prefs().getString("quickCaptureDraftId", ""), prefs().getString("quickCaptureDraft", ""), new QuickCaptureState.DraftStore() {
            public boolean save(String id, String text) { return Inbox.saveQuickCapture(QuickCaptureService.this, id, text); }
            public boolean write(String id, String text) { return Inbox.writeQuickCaptureDraft(QuickCaptureService.this, id, text); }
        });
        flower = new FrameLayout(this); flower.addView(logo(dp(48)));
        flower.setContentDescription("Flonote 快速记录；双击打开应用；按住拖动位置");
        flower.setFocusable(true);
        // FLAG_NOT_FOCUSABLE keeps the button from taking keyboard focus from the app beneath, and
        // FLAG_LAYOUT_NO_LIMITS allows x and y to place it partly off screen.
        position = new WindowManager.LayoutParams(dp(56), dp(56), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes position.x and position.y absolute pixel offsets from the
        // top-left corner, which the drag and dock arithmetic relies on.
        position.gravity = Gravity.TOP | Gravity.LEFT; right = prefs().getBoolean("quickCaptureRight", true);
        position.y = prefs().getInt("quickCaptureY", dp(180));
        flower.setOnTouchListener((view, event) -> touch(event));
        // The touch listener returns true for the gestures it handles, so ordinary taps go through
        // touch(); this click listener serves clicks performed on the view directly, such as
        // accessibility actions.
        flower.setOnClickListener(view -> { dock(true); capture(); });
        flower.setOnDragListener((view, event) -> drop(event));
        // active is set and the button snapped to its edge only if addView succeeded; a failure
        // stops the service instead.
        try { wm.addView(flower, position); active = true; dock(false); }
        catch (Exception error) { stopSelf(); }
        return START_NOT_STICKY;
    }

    @Override public void onConfigurationChanged(Configuration value) {
        super.onConfigurationChanged(value);
        if (flower == null) return;
        // In-flight gestures and animations are dropped because their stored coordinates belong to
        // the old layout.
        cancelPendingTap(); taps.cancel(); cancelAnimations(); dragging = false;
        float newDensity = getResources().getDisplayMetrics().density;
        // position.y / layoutDensity gives the height in dp at the old density, for example 360 px
        // at density 2 is 180 dp, which Sizes turns into pixels at the new density along with the
        // new button and logo sizes.
        QuickCaptureState.Sizes sizes = new QuickCaptureState.Sizes(newDensity, width(), height(), position.y / layoutDensity);
        layoutDensity = newDensity;
        position.width = sizes.target; position.height = sizes.target; position.y = sizes.y;
        flower.getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(sizes.logo, sizes.logo, Gravity.CENTER));
        // An open panel is removed without hiding the keyboard and rebuilt at the new size; its
        // text comes back from the draft, and the cursor is restored clamped to the new text
        // length.
        boolean wasOpen = panel != null;
        int cursor = input == null ? 0 : input.getSelectionStart();
        removePanel(false); dock(false);
        if (wasOpen) { capture(); if (input != null) input.setSelection(Math.min(Math.max(0, cursor), input.length())); }
    }

    @Override public void onDestroy() {
        // Clearing all handler callbacks removes both a pending single tap and a scheduled
        // keyboard show that would otherwise run after teardown.
        destroyed = true; active = false; handler.removeCallbacksAndMessages(null); taps.cancel(); cancelAnimations();
        // The result of canDismiss is not checked here; the panel is removed regardless.
        if (draft != null) draft.canDismiss();
        removePanel(true);
        if (wm != null && flower != null) try { wm.removeView(flower); } catch (Exception ignored) {}
        flower = null;
        super.onDestroy();
    }

    private boolean touch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch removes any pending single tap, which lets this touch turn the first
                // one into a double tap.
                cancelPendingTap(); taps.down(SystemClock.uptimeMillis(), ViewConfiguration.getDoubleTapTimeout()); cancelAnimations();
                downX = event.getRawX(); downY = event.getRawY(); startX = position.x; startY = position.y; dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                // Once movement passes the system touch slop, the touch becomes a drag for good
                // and the tap gesture is abandoned.
                if (!dragging && Math.hypot(dx, dy) > ViewConfiguration.get(this).getScaledTouchSlop()) {
                    dragging = true; cancelPendingTap(); taps.move(); cancelAnimations();
                }
                if (dragging) {
                    // Only y is clamped, between 24 dp from the top and 80 dp above the bottom; x
                    // may move freely until the release docks it.
                    position.x = startX + (int) dx; position.y = Math.max(dp(24), Math.min(height() - dp(80), startY + (int) dy)); updateFlower();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A drag re-docks, a double tap opens the app, otherwise wait for a possible second tap
                int gesture = taps.up(SystemClock.uptimeMillis());
                if (gesture == QuickCaptureState.Taps.DRAG) {
                    // The side is chosen by the button's centre, x plus half of its 56 dp: at
                    // density 3 on a 1080 px screen, x = 400 gives 484, below 540, so it docks
                    // left.
                    right = position.x + dp(28) > width() / 2; dock(false);
                    prefs().edit().putBoolean("quickCaptureRight", right).putInt("quickCaptureY", position.y).apply();
                    dragging = false;
                    return true;
                }
                if (gesture == QuickCaptureState.Taps.DOUBLE) open();
                else {
                    // The tap generation is captured so the delayed action does nothing through
                    // taps.fire when a later touch has superseded this tap.
                    int tap = taps.generation();
                    pendingTap = () -> { pendingTap = null; if (destroyed) return; if (taps.fire(tap)) { dock(true); capture(); } };
                    handler.postDelayed(pendingTap, ViewConfiguration.getDoubleTapTimeout());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture re-docks the button, animated only when the panel is open.
                cancelPendingTap(); taps.cancel(); cancelAnimations(); dragging = false;
                dock(panel != null); return true;
            default: return false;
        }
    }

    private void capture() {
        // At most one panel exists; a call while one is shown, or after destruction, does nothing.
        if (destroyed || panel != null) return;
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(16), dp(16), dp(12));
        card.setBackground(rounded(0xfffffbf3)); card.setElevation(dp(12));
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(logo(dp(36)), new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView title = new TextView(this); title.setText("  留住这一念"); title.setTextSize(18); title.setTextColor(0xff375749);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = action("收起", this::dismiss); header.addView(close); card.addView(header);
        input = new EditText(this); input.setTextSize(17); input.setTextColor(0xff293f36); input.setHint("记下一点灵感…");
        input.setGravity(Gravity.TOP); input.setMinLines(3); input.setMaxLines(7);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The field starts with the draft's text and the cursor at its end.
        input.setText(draft.text()); input.setSelection(input.length());
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (updatingInput) return;
                draft.change(s.toString());
                if (draft.dirty() && status != null) status.setText("草稿暂未写入，请保持面板并重试保存。");
            }
            public void afterTextChanged(Editable s) {}
        });
        card.addView(input, new LinearLayout.LayoutParams(-1, -2));
        // When the draft already holds unwritten text, the warning is shown on opening instead of
        // the usage hint.
        status = new TextView(this); status.setText(draft.dirty() ? "草稿暂未写入，请保持面板并重试保存。" : "微信消息可先复制，再点粘贴文字；支持系统分享的应用可分享至 Flonote。选择的媒体单独进入收件箱，文字草稿保留。");
        status.setTextColor(0xff786c68); status.setTextSize(12); card.addView(status);
        LinearLayout media = new LinearLayout(this);
        media.addView(action("粘贴文字", this::pasteText));
        media.addView(action("图片 / 视频", this::pickMedia));
        card.addView(media);
        LinearLayout footer = new LinearLayout(this); footer.setGravity(Gravity.END);
        footer.addView(action("打开应用", this::open));
        // The overlay is switched off only if dismiss succeeds; commit writes the preference
        // synchronously before stopSelf.
        footer.addView(action("关闭悬浮窗", () -> { if (dismiss()) { prefs().edit().putBoolean("quickCapture", false).commit(); stopSelf(); } }));
        TextView save = action("✓ 保存", this::save); save.setBackground(rounded(0xfff6dce4)); footer.addView(save);
        card.addView(footer); panel = card;
        card.setOnDragListener((view, event) -> drop(event));
        // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH, so a tap elsewhere tries to
        // dismiss, which may be refused.
        card.setOnTouchListener((view, event) -> {
            if (event.getAction() != MotionEvent.ACTION_OUTSIDE) return false;
            dismiss();
            return true;
        });
        // Only panelWidth is used from these sizes, so the y argument is passed as 0.
        QuickCaptureState.Sizes sizes = new QuickCaptureState.Sizes(getResources().getDisplayMetrics().density, width(), height(), 0);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the card reach other windows, and without
        // FLAG_NOT_FOCUSABLE the card can take focus so the EditText gets the keyboard.
        WindowManager.LayoutParams panelPosition = new WindowManager.LayoutParams(sizes.panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        panelPosition.gravity = Gravity.CENTER; panelPosition.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        try {
            wm.addView(card, panelPosition);
            // The keyboard request is delayed 100 ms and checks that this same card is still the
            // panel, since it may have been closed in the meantime.
            input.requestFocus(); handler.postDelayed(() -> {
                if (!destroyed && panel == card && input != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }, 100);
        } catch (Exception error) {
            // Clearing the fields after a failed addView lets a later capture try again, because
            // capture returns early while panel is set.
            panel = null; input = null; status = null;
            Toast.makeText(this, "无法打开记录面板，请打开应用", Toast.LENGTH_LONG).show();
        }
    }

    private void save() {
        if (input == null) return;
        // Text that is empty after trimming is refused with a prompt instead of being saved.
        if (draft.text().trim().isEmpty()) { status.setText("先记下一点内容"); return; }
        if (draft.save()) {
            // The guard keeps the watcher from passing the cleared field to draft.change after a
            // successful save.
            updatingInput = true;
            try { input.setText(""); } finally { updatingInput = false; }
            Toast.makeText(this, "已存入收件箱", Toast.LENGTH_SHORT).show();
            dismiss();
        } else {
            // On failure the panel and text stay, so the user can retry.
            status.setText("保存失败，内容仍在面板中，请重试；关闭前需成功写入草稿。");
        }
    }

    private void pickMedia() {
        // The panel must close before the picker starts; when dismiss refuses, nothing is
        // launched.
        if (!dismiss()) return;
        try {
            startActivity(new Intent(this, MainActivity.class).setAction(MainActivity.ACTION_PICK_FLOATING_MEDIA)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (Exception error) {
            // If the activity cannot start, the panel is reopened from the draft and the error
            // shown in it, or as a toast if it could not reopen.
            dock(true); capture();
            if (status != null) status.setText("无法打开选择器，草稿已保留。请重试或打开 Flonote。");
            else Toast.makeText(this, "无法打开选择器，请打开 Flonote 后重试", Toast.LENGTH_LONG).show();
        }
    }

    private boolean drop(DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Only drags carrying no local state and advertising plain text are accepted;
                // returning false here stops further events for this drag.
                return event.getLocalState() == null && event.getClipDescription() != null
                        && event.getClipDescription().hasMimeType("text/plain");
            case DragEvent.ACTION_DRAG_ENTERED: flower.setAlpha(0.65f); return true;
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_ENDED: flower.setAlpha(1f); return true;
            case DragEvent.ACTION_DROP:
                flower.setAlpha(1f);
                ClipData clip = event.getClipData();
                // Drops with no items or more than 20 items are refused.
                if (clip == null || clip.getItemCount() < 1 || clip.getItemCount() > 20) return false;
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < clip.getItemCount(); i++) {
                    ClipData.Item item = clip.getItemAt(i);
                    // One URI or intent item rejects the whole drop, since only text is saved from
                    // here.
                    if (item.getUri() != null || item.getIntent() != null) {
                        Toast.makeText(this, "图片或视频请在来源应用中分享至 Flonote，或拖入已打开的应用", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    CharSequence value = item.getText();
                    // Each item and the newline-joined total are capped at 1,048,576 characters;
                    // two items of 600,000 characters each pass singly but fail the total check.
                    if (value == null || value.length() > 1048576) return false;
                    if (i > 0) text.append('\n');
                    text.append(value);
                    if (text.length() > 1048576) return false;
                }
                if (text.toString().trim().isEmpty()) return false;
                // The dropped text is saved with an empty attachment array and does not touch the
                // panel's draft.
                boolean saved = Inbox.add(this, text.toString(), new JSONArray());
                Toast.makeText(this, saved ? "已存入收件箱" : "保存失败，请在来源应用中分享至 Flonote", Toast.LENGTH_LONG).show();
                return saved;
            // Other drag events return true so the view keeps receiving events for the drag.
            default: return true;
        }
    }

    private void pasteText() {
        if (input == null) return;
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            CharSequence copied = null;
            // Only a clip of exactly one item with no URI or intent is used; anything else leaves
            // copied null.
            if (clip != null && clip.getItemCount() == 1) {
                ClipData.Item item = clip.getItemAt(0);
                if (item.getUri() == null && item.getIntent() == null) copied = item.getText();
            }
            String next = QuickCaptureState.Paste.append(draft.text(), copied);
            // A null result from Paste.append means there was nothing to paste.
            if (next == null) { status.setText("剪贴板没有可粘贴的文字"); return; }
            if (next.length() > 1048576) { status.setText("文字过长，请缩短后重试"); return; }
            // The draft is updated first, and the guarded setText keeps the watcher from passing
            // the same text to the draft again.
            draft.change(next); updatingInput = true;
            try {
                input.setText(next); input.setSelection(input.length());
            } finally { updatingInput = false; }
            status.setText(draft.dirty() ? "草稿写入失败，请保持面板并重试保存。" : "文字已粘贴到草稿");
        } catch (Exception error) {
            status.setText("无法读取剪贴板，请重新复制文字后重试");
        }
    }

    private boolean dismiss() {
        // When the draft reports it cannot be dismissed, the panel stays open and the method
        // returns false so callers chain nothing after it.
        if (draft != null && !draft.canDismiss()) {
            if (status != null) status.setText("草稿写入失败，面板将保持打开。请重试保存或稍后收起。");
            else Toast.makeText(this, "草稿写入失败，请重试保存", Toast.LENGTH_LONG).show();
            return false;
        }
        removePanel(true); if (!destroyed) dock(false); return true;
    }

    private void removePanel(boolean hideKeyboard) {
        if (panel == null) return;
        // The keyboard is hidden only when hideKeyboard is set; a configuration rebuild passes
        // false because the panel reopens at once.
        if (hideKeyboard && input != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
        try { wm.removeView(panel); } catch (Exception ignored) {}
        // Clearing input and status makes save and pasteText return early once the panel is gone.
        panel = null; input = null; status = null;
    }

    private void open() {
        // The app is launched only after the panel closes, so a refused dismiss leaves everything
        // as it is.
        if (!dismiss()) return;
        try { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)); }
        catch (Exception error) { Toast.makeText(this, "请从桌面打开 Flonote", Toast.LENGTH_SHORT).show(); }
    }

    private void dock(boolean animate) {
        if (slide != null) slide.cancel();
        // Sizes gives the x for the chosen edge at the current density, and animate is passed
        // through to it as well.
        int edge = new QuickCaptureState.Sizes(getResources().getDisplayMetrics().density,
                width(), height(), position.y / getResources().getDisplayMetrics().density).dockX(right, animate);
        // Docking applies the same vertical clamp as dragging, which also repairs a saved y that
        // no longer fits the screen.
        position.y = Math.max(dp(24), Math.min(height() - dp(80), position.y));
        // With system animations turned off the duration is 0 and the button jumps straight to the
        // edge.
        long duration = ValueAnimator.areAnimatorsEnabled() ? 240 : 0;
        if (!animate || duration == 0) { position.x = edge; updateFlower(); }
        else {
            slide = ValueAnimator.ofInt(position.x, edge); slide.setDuration(duration);
            // Frames arriving after destruction are ignored so the layout is not updated on a
            // removed window.
            slide.addUpdateListener(animation -> { if (!destroyed) { position.x = (int) animation.getAnimatedValue(); updateFlower(); } });
            slide.start();
        }
        // Each animated dock spins the logo by 180 degrees over the same duration.
        if (animate && flower != null) flower.animate().rotationBy(180).setDuration(duration).start();
    }

    private void updateFlower() {
        // A destroyed service or a missing button skips the update, and layout errors from the
        // window manager are ignored.
        if (destroyed || flower == null) return;
        try { wm.updateViewLayout(flower, position); } catch (Exception ignored) {}
    }

    private void cancelAnimations() {
        if (slide != null) slide.cancel();
        if (flower != null) flower.animate().cancel();
    }

    private void cancelPendingTap() {
        if (pendingTap != null) { handler.removeCallbacks(pendingTap); pendingTap = null; }
    }

    private TextView action(String label, Runnable click) {
        // A minimum height of 48 dp keeps each text action large enough to tap, and the label
        // doubles as its content description.
        TextView view = new TextView(this); view.setText(label); view.setMinHeight(dp(48)); view.setTextColor(0xff375749);
        view.setTextSize(14); view.setGravity(Gravity.CENTER); view.setPadding(dp(8), dp(12), dp(8), dp(12));
        view.setContentDescription(label); view.setOnClickListener(ignored -> click.run());
        return view;
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color); shape.setCornerRadius(dp(24)); return shape;
    }

    private ImageView logo(int size) {
        ImageView image = new ImageView(this);
        // The logo resource is looked up by name; an id of 0 leaves the image empty but still
        // sized.
        int id = getResources().getIdentifier("flonote_foreground", "drawable", getPackageName());
        if (id != 0) {
            // brand caches the cropped bitmap, so the pixel scan runs at most once per service
            // instance.
            if (brand == null) {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), id);
                if (icon != null) {
                    // Crop the icon to the bounds of its visible pixels
                    int left = icon.getWidth(), top = icon.getHeight(), right = -1, bottom = -1;
                    for (int y = 0; y < icon.getHeight(); y++) for (int x = 0; x < icon.getWidth(); x++)
                        if ((icon.getPixel(x, y) >>> 24) > 8) { left = Math.min(left, x); right = Math.max(right, x); top = Math.min(top, y); bottom = Math.max(bottom, y); }
                    // right < left means no pixel passed the test, and the icon is kept uncropped.
                    brand = right < left ? icon : Bitmap.createBitmap(icon, left, top, right - left + 1, bottom - top + 1);
                }
            }
            if (brand != null) image.setImageBitmap(brand);
        }
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return image;
    }

    /**
     * dp rounds to the nearest pixel, so 56 at density 2.75 gives 154.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int width() { return getResources().getDisplayMetrics().widthPixels; }
    private int height() { return getResources().getDisplayMetrics().heightPixels; }
    private SharedPreferences prefs() { return getSharedPreferences("lanrirex-state", MODE_PRIVATE); }
}
