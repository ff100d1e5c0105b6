/*
 * Keeps a launcher shortcut and the window and task title for each shop. A shop ID is "primary" or
 * a UUID, and names are cleaned to at most 100 code points. Both publish and pin build the same
 * "shop-<id>" shortcut, whose intent carries the ID back, where launchId reads and revalidates it.
 */
package com.talletia.billing;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.Collections;

final class ShopShortcuts {
  static final String OPEN_SHOP = "com.talletia.billing.OPEN_SHOP";
  static final String SHOP_ID = "shopId";

  static boolean validId(String id) {
    return id != null && (id.equals("primary") || id.matches(
        "(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"));
  }

  static String cleanName(String value) {
    if (value == null) return "";
    // Control characters become spaces, then the text is trimmed and runs of whitespace are
    // collapsed, so "  Main\tStore\n" becomes "Main Store".
    String cleaned = value.replaceAll("[\\p{Cntrl}]", " ").trim().replaceAll("\\s+", " ");
    return limit(cleaned, 100);
  }

  /**
   * Counts and cuts by code points, so a surrogate pair is never split at the limit.
   */
  private static String limit(String value, int maximumCharacters) {
    if (value.codePointCount(0, value.length()) <= maximumCharacters) return value;
    return value.substring(0, value.offsetByCodePoints(0, maximumCharacters));
  }

  static void title(Activity activity, String name) {
    // An empty name falls back to the app name.
    String label = name.isEmpty() ? activity.getString(R.string.app_name) : name;
    activity.setTitle(label);
    // API 33 and later use the builder with an icon resource, API 28 to 32 use the constructor
    // with the icon, and older versions set only the label.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      activity.setTaskDescription(new ActivityManager.TaskDescription.Builder()
          .setLabel(label).setIcon(R.drawable.app_icon).build());
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      activity.setTaskDescription(new ActivityManager.TaskDescription(label, R.drawable.app_icon));
    } else {
      activity.setTaskDescription(new ActivityManager.TaskDescription(label));
    }
  }

  private static ShortcutInfo shortcut(Activity activity, String id, String name) {
    Intent intent = new Intent(activity, MainActivity.class)
        .setAction(OPEN_SHOP).putExtra(SHOP_ID, id);
    // The short label is cut to 30 code points, while the long label keeps the whole name and is
    // what publish compares.
    return new ShortcutInfo.Builder(activity, "shop-" + id)
        .setShortLabel(limit(name, 30)).setLongLabel(name)
        .setIcon(Icon.createWithResource(activity, R.drawable.app_icon))
        .setIntent(intent).build();
  }

  static void publish(Activity activity, String id, String name) {
    ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
    // Returns silently when there is no manager, the ID is invalid or the name is empty; name must
    // not be null.
    if (manager == null || !validId(id) || name.isEmpty()) return;
    ShortcutInfo published = shortcut(activity, id, name);
    boolean found = false, changed = false;
    // Searches both dynamic and pinned shortcuts. A null long label counts as empty, so any
    // non-empty name then counts as changed.
    for (ShortcutInfo existing : manager.getDynamicShortcuts()) {
      if (!existing.getId().equals(published.getId())) continue;
      found = true;
      changed |= !name.contentEquals(
          existing.getLongLabel() == null ? "" : existing.getLongLabel());
    }
    for (ShortcutInfo existing : manager.getPinnedShortcuts()) {
      if (!existing.getId().equals(published.getId())) continue;
      found = true;
      changed |= !name.contentEquals(
          existing.getLongLabel() == null ? "" : existing.getLongLabel());
    }
    // An existing shortcut is updated only when its label differs, so an unchanged name causes no
    // system call.
    if (found) {
      if (changed) manager.updateShortcuts(Collections.singletonList(published));
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      manager.pushDynamicShortcut(published);
    } else if (manager.getDynamicShortcuts().size() < manager.getMaxShortcutCountPerActivity()) {
      manager.addDynamicShortcuts(Collections.singletonList(published));
    }
  }

  static boolean pin(Activity activity, String id, String name) {
    ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
    if (manager == null || !manager.isRequestPinShortcutSupported()
        || !validId(id) || name.isEmpty()) return false;
    // Returns whether the pin request was sent; the null callback means no confirmation intent is
    // delivered.
    return manager.requestPinShortcut(shortcut(activity, id, name), null);
  }

  static String launchId(Intent intent) {
    // Any other action, a missing ID or an invalid ID yields null.
    if (intent == null || !OPEN_SHOP.equals(intent.getAction())) return null;
    String id = intent.getStringExtra(SHOP_ID);
    return validId(id) ? id : null;
  }
}
