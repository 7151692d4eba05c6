/*
 * Tracks whether an external mouse and keyboard are attached, using an InputManager device
 * listener, and keeps the results in shared static flags. attach must run first: it registers the
 * listener, seeds the flags and the known ids from devices already present, and records the
 * view root used for notices. Each add or remove event passes through consider, which updates the
 * flags and calls announce. announce picks a message from the flag combination, re-applies the
 * soft-keyboard setting to every field registered through softKeyboardField, and shows a notice.
 */
package com.caldarel.solidedge;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.view.InputDevice;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** External mouse and keyboard awareness: react to them appearing and
 *  vanishing mid-session, announce the change, and show the on-screen
 *  keyboard only when no physical one is attached. */
public final class Hardware {
    private Hardware() {}

    /**
     * Static and public so other code can read them; they are written only by attach and consider.
     */
    public static boolean mouseAttached;
    public static boolean keyboardAttached;

    // Ids of devices already counted, each with what it was when counted (MOUSE and KEYBOARD
    // bits: a removed device can no longer be asked), and every registered text field so one
    // change can refresh them all.
    private static final Map<Integer, Integer> known = new HashMap<>();
    private static final int MOUSE = 1, KEYBOARD = 2;
    private static final List<EditText> fields = new ArrayList<>();

    private static InputManager manager;
    private static InputManager.InputDeviceListener listener;
    private static FrameLayout noticeRoot;

    /** Start tracking attachments. Repeated calls only update the notice root. */
    public static void attach(Activity act, FrameLayout root) {
        // Set before the early return so that a recreated activity's root still receives notices
        // while the original listener keeps running.
        noticeRoot = root;
        if (manager != null) return;
        Object s = act.getSystemService(android.content.Context.INPUT_SERVICE);
        if (!(s instanceof InputManager)) return;
        manager = (InputManager) s;
        listener = new InputManager.InputDeviceListener() {
            @Override public void onInputDeviceAdded(int id) { consider(id, true); }
            @Override public void onInputDeviceRemoved(int id) { consider(id, false); }
            @Override public void onInputDeviceChanged(int id) { }
        };
        // new Handler() binds to the calling thread's looper, so attach must run on a thread that
        // has one, normally the main thread, and callbacks are then delivered there.
        manager.registerInputDeviceListener(listener, new Handler());
        // Seed with whatever is already connected at startup.
        int[] ids = manager.getInputDeviceIds();
        if (ids != null) {
            for (int id : ids) {
                InputDevice d = manager.getInputDevice(id);
                if (d == null) continue;
                int k = kind(d);
                known.put(id, k);
                if ((k & MOUSE) != 0) mouseAttached = true;
                if ((k & KEYBOARD) != 0) keyboardAttached = true;
            }
            // Announces at startup only when something is present, so an empty startup shows no
            // disconnect notice.
            if (mouseAttached || keyboardAttached) announce();
        }
    }

    // A device reporting several sources counts once: a dock raising
    // keyboard + mouse together produces a single announcement.
    private static void consider(int id, boolean added) {
        if (manager == null) return;
        // A removed device is already gone from the manager: it is what it was when counted.
        Integer was = known.get(id);
        int k = added ? kind(manager.getInputDevice(id)) : was == null ? 0 : was;
        boolean mouse = (k & MOUSE) != 0, kb = (k & KEYBOARD) != 0;
        if (!mouse && !kb) return; // touch/pen/gamepad — not our business
        if (added) {
            // `known` filters out devices that were already counted.
            if (was != null) return;
            known.put(id, k);
            if (mouse) mouseAttached = true;
            if (kb) keyboardAttached = true;
        } else {
            // Likewise, the removal of an id that was never counted is ignored.
            known.remove(id);
            if (mouse) mouseAttached = false;
            if (kb) keyboardAttached = false;
        }
        announce();
    }

    /**
     * MOUSE and KEYBOARD bits of a device (0 for none or null). Only a real alphabetic keyboard
     * counts: the virtual one and key devices such as power or volume buttons do not.
     */
    private static int kind(InputDevice d) {
        if (d == null) return 0;
        boolean mouse = d.supportsSource(InputDevice.SOURCE_MOUSE)
                || d.supportsSource(InputDevice.SOURCE_MOUSE_RELATIVE);
        boolean kb = d.supportsSource(InputDevice.SOURCE_KEYBOARD) && !d.isVirtual()
                && d.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
        return (mouse ? MOUSE : 0) | (kb ? KEYBOARD : 0);
    }

    private static void announce() {
        if (noticeRoot == null) return;
        Activity act = (Activity) noticeRoot.getContext();
        String msg; int icon;
        if (mouseAttached && keyboardAttached) {
            msg = Lang.t("Mouse and keyboard connected to the phone",
                    "تم توصيل ماوس ولوحة مفاتيح للموبايل"); icon = IconView.MOUSE_KEYS;
        } else if (mouseAttached) {
            msg = Lang.t("Mouse connected to the phone", "تم توصيل ماوس للموبايل"); icon = IconView.MOUSE;
        } else if (keyboardAttached) {
            msg = Lang.t("Keyboard connected to the phone", "تم توصيل لوحة مفاتيح للموبايل"); icon = IconView.MOUSE_KEYS;
        } else {
            msg = Lang.t("Mouse and keyboard disconnected from the phone",
                    "تم فصل ماوس ولوحة مفاتيح عن الموبايل"); icon = IconView.WARN;
        }
        // Every add or remove that passes the filters reaches this point, so registered fields
        // always follow the current keyboard flag.
        refreshFields();
        Notice.show(act, noticeRoot, msg, icon, true);
    }

    // ── on-screen keyboard ────────────────────────────────────────────
    /** Register a field for keyboard management. While a physical keyboard is
     *  attached the on-screen keyboard is not shown when the field gains focus. */
    public static void softKeyboardField(EditText et) {
        // Fields of an activity that is gone, as after a rotation, are let go.
        fields.removeIf(f -> f.getContext() instanceof Activity && ((Activity) f.getContext()).isDestroyed());
        fields.add(et);
        // Applies the current state immediately; later changes reach this field through
        // refreshFields.
        et.setShowSoftInputOnFocus(!keyboardAttached); // API 21+
    }

    private static void refreshFields() {
        for (EditText et : fields) et.setShowSoftInputOnFocus(!keyboardAttached);
    }
}
