/*
 * Shows a rewards screen with two modes: a three-page intro, then a shop where wallet credits buy
 * up to four gift-card kinds. Every mode change rebuilds the whole view tree through layout().
 * Each rebuild bumps generation, and asynchronous StatsService callbacks compare it with the value
 * they captured, so replies for a replaced screen are ignored. Before sending, checkout stores the
 * order JSON, with a random request_id, in SharedPreferences under a per-owner key. An unconfirmed
 * order can therefore be resent unchanged, and the key is removed only on a definite rejection or
 * a validated reply. updateCart recomputes every control's enabled state from busy, the pending
 * key, the wallet and the cart.
 */
package com.selroro.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RewardsActivity extends Activity {
    private static final int BG = 0xFF0B1014, WHITE = 0xFFF4F7F8, GREEN = 0xFF7FD36A, MUTED = 0xFFA6B7C1;
    /**
     * Cart counts per card index 0 to 3, in the same order as RewardsWallet.NAMES and IDS;
     * restored from saved state.
     */
    private final int[] quantities = new int[4];
    private final TextView[] counts = new TextView[4];
    private final Button[] plus = new Button[4], minus = new Button[4];
    private LinearLayout root, body;
    private TextView balance, total, status;
    private Button checkout;
    private StatsService service;
    private RewardsWallet wallet;
    /**
     * page is the intro page, 0 to 2. generation is incremented by intro() and shop(), and
     * callbacks compare it with their captured value.
     */
    private int page, generation;
    /**
     * True while a redeem request is in flight; it disables cart edits, refresh and checkout.
     */
    private boolean busy;
    /**
     * Account key that the cart and any pending order belong to; compared with service.key() to
     * detect an account switch.
     */
    private String owner = "";

    private SharedPreferences prefs() { return getSharedPreferences("selroro-rewards", MODE_PRIVATE); }
    /**
     * Keyed per owner, so one account's unsent order is never resumed or sent for another account.
     */
    private String pendingKey() { return "pending_" + owner; }

    private int dp(int value) {
        // Converts dp to pixels; at density 2.0, for example, dp(18) gives 36.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        service = StatsService.get(this);
        if (state != null) {
            page = state.getInt("intro_page");
            int[] saved = state.getIntArray("cart");
            // Accepts only a saved array of exactly four entries, so a mismatched cart leaves all
            // quantities at zero.
            if (saved != null && saved.length == 4) System.arraycopy(saved, 0, quantities, 0, 4);
            owner = state.getString("owner", "");
        }
    }

    @Override protected void onResume() {
        super.onResume();
        String current = service.key();
        // A restored cart survives only if it was saved under the same key that the service
        // reports now; otherwise all counts reset.
        if (!owner.equals(current)) java.util.Arrays.fill(quantities, 0);
        owner = current;
        // Every resume rebuilds the screen, so returning from another activity, such as the
        // profile, reloads the wallet.
        if (prefs().getBoolean("intro_seen", false)) shop(); else intro();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("intro_page", page);
        state.putIntArray("cart", quantities);
        state.putString("owner", owner);
    }

    private GradientDrawable shape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(18));
        return shape;
    }

    private TextView text(LinearLayout parent, String value, int size, int color, boolean strong) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Brand.font(this, strong));
        view.setPadding(0, dp(8), 0, dp(8));
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, String value, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTextColor(primary ? BG : WHITE);
        button.setTypeface(Brand.font(this, false));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setBackground(shape(primary ? GREEN : 0xFF1B2830));
        // The width of -1 is MATCH_PARENT, with a fixed 50dp height and 6dp vertical margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(50));
        params.setMargins(0, dp(6), 0, dp(6));
        parent.addView(button, params);
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    private void layout() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(12));
        root.setBackgroundColor(BG);
        // Adds the system bar heights to the base padding. The base values are restated each time,
        // so repeated inset passes never add up.
        root.setOnApplyWindowInsetsListener((view, inset) -> {
            int top, bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets system = inset.getInsets(WindowInsets.Type.systemBars());
                top = system.top; bottom = system.bottom;
            } else {
                top = inset.getSystemWindowInsetTop();
                bottom = inset.getSystemWindowInsetBottom();
            }
            root.setPadding(dp(20), dp(16) + top, dp(20), dp(12) + bottom);
            return inset;
        });
        setContentView(root);
        // Asks for a fresh inset pass, because the new root replaced the previous content view.
        root.requestApplyInsets();
        button(root, "‹ Back to game", false, this::finish);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        // Zero height with weight 1 gives the scroll view whatever space is left between the back
        // button and the controls that callers later add straight to root.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(8), 0, dp(20));
        scroll.addView(body);
    }

    private void intro() {
        // Bumping generation makes any wallet or checkout reply that is still in flight ignore
        // itself.
        generation++;
        layout();
        // Clamps a restored page into 0 to 2, so titles[page] and copy[page] stay in range.
        page = Math.max(0, Math.min(2, page));
        text(body, "EARN REWARDS  ·  " + (page + 1) + " / 3", 15, GREEN, true);
        body.addView(new RewardArt(this, page), new LinearLayout.LayoutParams(-1, dp(220)));
        String[] titles = {"Play. Stack points.", "Top five. Real rewards.", "One credit. A $20 card."};
        String[] copy = {
            "Play SelroRo and build your weekly score. Keep your game online so your points can reach the leaderboard.",
            "Each week, the five players with the most eligible points earn one reward credit each. A new week resets the weekly points and gives everyone a fresh start.",
            "Trade one credit for one $20 gift card: Visa, Mastercard, Amazon or Apple. Your earned credits stay in your wallet when weekly points reset."
        };
        text(body, titles[page], 32, WHITE, true);
        text(body, copy[page], 18, MUTED, false);
        text(body, "Weekly rewards depend on eligibility and available cards. The shop shows the current currency and availability.", 13, MUTED, false);
        // The button is added to root rather than body, so it stays pinned below the scrolling
        // text. The last page marks the intro as seen, so later resumes open the shop directly.
        button(root, page == 2 ? "Explore rewards" : "Next", true, () -> {
            if (page < 2) { page++; intro(); }
            else { prefs().edit().putBoolean("intro_seen", true).apply(); shop(); }
        });
    }

    private void shop() {
        // Captured so the wallet callback can tell whether this shop screen is still the current
        // one.
        int operation = ++generation;
        // Clearing wallet and busy disables buying until the new wallet arrives. A pending order
        // stays stored and can be continued.
        wallet = null;
        busy = false;
        layout();
        text(body, "Your rewards", 32, WHITE, true);
        balance = text(body, "— credits", 30, GREEN, true);
        text(body, "1 credit = one $20 gift card", 17, WHITE, true);
        status = text(body, "Loading your wallet…", 15, MUTED, false);
        // Refreshing is ignored while a redeem is in flight, so the screen isn't rebuilt under it.
        button(body, "Refresh wallet", false, () -> { if (!busy) shop(); });

        for (int row = 0; row < 2; row++) {
            LinearLayout horizontal = new LinearLayout(this);
            body.addView(horizontal);
            for (int column = 0; column < 2; column++) {
                int index = row * 2 + column;
                LinearLayout card = new LinearLayout(this);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setBackground(shape(0xFF111B21));
                card.setPadding(dp(10), dp(10), dp(10), dp(10));
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, -2, 1);
                cardParams.setMargins(column == 0 ? 0 : dp(8), dp(8), 0, dp(8));
                horizontal.addView(card, cardParams);
                card.addView(new RewardArt(this, index + 10), new LinearLayout.LayoutParams(-1, dp(110)));
                text(card, RewardsWallet.NAMES[index], 16, WHITE, true);
                text(card, "$20 · 1 credit", 14, MUTED, false);

                LinearLayout selector = new LinearLayout(this);
                selector.setGravity(Gravity.CENTER_VERTICAL);
                card.addView(selector);
                // The lambdas capture index, so each card's buttons change only that card's
                // quantity.
                minus[index] = button(selector, "−", false, () -> {
                    if (quantities[index] > 0) { quantities[index]--; updateCart(); }
                });
                minus[index].setContentDescription("Remove one " + RewardsWallet.NAMES[index]);
                minus[index].setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(48)));
                counts[index] = text(selector, "0", 17, WHITE, true);
                counts[index].setGravity(Gravity.CENTER);
                counts[index].setLayoutParams(new LinearLayout.LayoutParams(0, dp(48), 1));
                plus[index] = button(selector, "+", true, () -> {
                    // Applies the same conditions updateCart uses to enable this button, so the
                    // cart never holds more cards than the wallet has credits.
                    if (wallet != null && wallet.enabled && wallet.available[index] && cartSize() < wallet.credits) {
                        quantities[index]++; updateCart();
                    }
                });
                plus[index].setContentDescription("Add one " + RewardsWallet.NAMES[index]);
                plus[index].setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(48)));
            }
        }
        text(body, "Digital gift cards are delivered to your verified account email. Card artwork is illustrative; brand names identify the available rewards.", 13, MUTED, false);
        button(body, "How rewards work", false, () -> { page = 0; intro(); });
        // Added to root, so the cart total and checkout button stay fixed below the scroll view.
        total = text(root, "Your cart · 0 credits", 16, WHITE, true);
        checkout = button(root, "Checkout", true, this::confirmCheckout);
        // The first call runs with wallet still null, so plus and checkout start disabled.
        updateCart();

        service.rewards((json, error) -> {
            if (operation != generation || isFinishing() || isDestroyed()) return;
            String currentOwner = service.key();
            // If the account changed while loading, the cart is cleared and shop() is called
            // again, which bumps generation and issues a new request.
            if (!owner.equals(currentOwner)) {
                owner = currentOwner;
                java.util.Arrays.fill(quantities, 0);
                shop();
                return;
            }
            if (error != null) status.setText("Rewards are not available right now. Your credits haven’t been changed. Try again shortly.");
            else try {
                wallet = new RewardsWallet(json);
                balance.setText(wallet.credits + " credit" + (wallet.credits == 1 ? "" : "s"));
                // Rank is shown only when it is positive.
                status.setText(wallet.enabled
                    ? "$20 " + wallet.currency + " per card" + "\nThis week: " + wallet.points + " points" + (wallet.rank > 0 ? " · Rank #" + wallet.rank : "") + "\nWeekly round ends: " + friendlyEnd(wallet.weekEnds)
                    : "Rewards are opening soon. Check back here for the weekly competition.");
            } catch (Exception unused) {
                wallet = null;
                status.setText("We couldn’t load your wallet. Please refresh before checking out.");
            }
            updateCart();
        });
    }

    /**
     * True when every card with a quantity above zero is still available. An empty cart passes
     * here, and a null wallet fails.
     */
    private boolean cartAvailable() {
        if (wallet == null) return false;
        for (int i = 0; i < 4; i++) if (quantities[i] > 0 && !wallet.available[i]) return false;
        return true;
    }

    /**
     * Parses a strict UTC timestamp of exactly that pattern and shows it as month, day and time in
     * the device locale. A null or unparsable value falls back to the generic text.
     */
    private String friendlyEnd(String value) {
        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            input.setTimeZone(TimeZone.getTimeZone("UTC")); input.setLenient(false);
            SimpleDateFormat output = new SimpleDateFormat("MMM d, HH:mm 'UTC'", Locale.getDefault());
            output.setTimeZone(TimeZone.getTimeZone("UTC"));
            return output.format(input.parse(value));
        } catch (Exception ignored) { return "Check back for the next round"; }
    }

    private int cartSize() { int sum = 0; for (int value : quantities) sum += value; return sum; }

    private void updateCart() {
        // checkout is null until shop() has built its controls.
        if (checkout == null) return;
        boolean pending = prefs().contains(pendingKey());
        int size = cartSize();
        for (int i = 0; i < 4; i++) {
            counts[i].setText(String.valueOf(quantities[i]));
            // Plus is enabled only while the cart is smaller than the credits; with 3 credits and
            // 3 cards in the cart, every plus button turns off.
            plus[i].setEnabled(!busy && !pending && wallet != null && wallet.enabled && wallet.available[i] && size < wallet.credits);
            minus[i].setEnabled(!busy && !pending && quantities[i] > 0);
            plus[i].setAlpha(plus[i].isEnabled() ? 1f : .35f);
            minus[i].setAlpha(minus[i].isEnabled() ? 1f : .35f);
        }
        total.setText(pending ? "A checkout needs confirmation" : "Your cart · " + size + " credit" + (size == 1 ? "" : "s"));
        checkout.setText(busy ? "Processing…" : pending ? "Continue checkout" : "Checkout");
        // A pending order alone enables checkout, so it can be resent even before the wallet has
        // loaded.
        checkout.setEnabled(!busy && (pending || (wallet != null && wallet.enabled && cartAvailable() && size > 0 && size <= wallet.credits)));
        checkout.setAlpha(checkout.isEnabled() ? 1f : .35f);
    }

    private void confirmCheckout() {
        if (busy) return;
        // A stored order is always resent as it is instead of building a new one from the cart.
        if (prefs().contains(pendingKey())) { sendOrder(); return; }
        // Repeats the checkout conditions from updateCart, in case the state changed after the
        // button was last refreshed.
        if (wallet == null || !wallet.enabled || !cartAvailable() || cartSize() == 0 || cartSize() > wallet.credits) return;
        if (service.accountEmail().isEmpty() || !service.accountVerified()) {
            new AlertDialog.Builder(this)
                .setTitle("Verify your account first")
                .setMessage("Your gift cards will be sent to your verified account email.")
                .setNegativeButton("Not now", null)
                .setPositiveButton("Open profile", (dialog, which) -> startActivity(new Intent(this, AccountActivity.class)))
                .show();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("Use " + cartSize() + " credits?")
            .setMessage("Send " + cartSize() + " $20 " + wallet.currency + " gift card(s) to " + service.accountEmail() + "?")
            .setNegativeButton("Keep shopping", null)
            .setPositiveButton("Confirm checkout", (dialog, which) -> {
                // Checked again because the dialog can be confirmed after another checkout has
                // already started.
                if (busy || prefs().contains(pendingKey())) return;
                try {
                    JSONArray items = new JSONArray();
                    for (int i = 0; i < 4; i++) if (quantities[i] > 0) items.put(new JSONObject().put("card_id", RewardsWallet.IDS[i]).put("quantity", quantities[i]));
                    JSONObject order = new JSONObject().put("request_id", UUID.randomUUID().toString()).put("currency", wallet.currency).put("items", items);
                    // commit() writes synchronously. The order is stored before it is sent, so a
                    // lost reply still leaves it resumable with the same request_id. If the write
                    // fails, the exception skips sending.
                    if (!prefs().edit().putString(pendingKey(), order.toString()).commit()) throw new Exception();
                    sendOrder();
                } catch (Exception ignored) {
                    status.setText("Couldn’t prepare checkout. No credits were spent.");
                }
            })
            .show();
    }

    private void sendOrder() {
        if (busy) return;
        JSONObject order;
        // A missing entry yields an empty string, which fails to parse and ends here without
        // sending.
        try { order = new JSONObject(prefs().getString(pendingKey(), "")); }
        catch (Exception ignored) { status.setText("Couldn’t recover checkout. Please contact support before trying again."); return; }
        // The key is captured now, so the callback removes the order belonging to the account that
        // placed it.
        int operation = generation;
        String key = pendingKey();
        busy = true;
        updateCart();
        status.setText("Confirming your checkout…");
        service.redeemReward(order, (json, error) -> {
            if (operation != generation || isFinishing() || isDestroyed()) return;
            busy = false;
            if (error != null) {
                // These codes mean the order was rejected outright, so the stored order and the
                // wallet are dropped and the user must refresh. Any other error keeps the order,
                // so a retry reuses the same request_id.
                List<String> definite = Arrays.asList("insufficient_credits", "card_unavailable", "account_required", "email_not_verified", "rewards_closed", "currency_mismatch");
                if (definite.contains(error)) { prefs().edit().remove(key).commit(); status.setText("Checkout wasn’t completed. Refresh your wallet and check card availability and your verified email."); wallet = null; }
                else status.setText("Checkout hasn’t been confirmed. Tap Continue checkout to safely retry the same order.");
                updateCart(); return;
            }
            try {
                JSONObject returnedOrder = json.getJSONObject("order");
                String orderStatus = returnedOrder.getString("status");
                // The reply counts only if it echoes this order's request_id and has a known
                // status; otherwise the pending order is kept for a retry.
                if (!order.getString("request_id").equals(returnedOrder.getString("request_id"))
                    || !Arrays.asList("pending", "fulfilled", "refunded").contains(orderStatus)) throw new Exception();
                RewardsWallet updated = new RewardsWallet(json.getJSONObject("wallet"));
                // The pending order is removed only after the returned wallet has parsed, so a
                // malformed reply still leaves it retryable.
                prefs().edit().remove(key).commit();
                wallet = updated;
                java.util.Arrays.fill(quantities, 0);
                balance.setText(wallet.credits + " credits");
                status.setText("refunded".equals(orderStatus) ? "Some or all credits were returned to your wallet. Check your email for order details."
                    : "fulfilled".equals(orderStatus) ? "Your gift cards have been sent. Check your account email!"
                    : "Order received! Your gift cards will be sent to your account email. Credits are reserved for this order.");
            } catch (Exception ignored) {
                status.setText("We’re still confirming this order. Tap Continue checkout to retry safely.");
            }
            updateCart();
        });
    }
}
