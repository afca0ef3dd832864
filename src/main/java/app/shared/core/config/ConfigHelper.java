/*
 * Static helpers behind the channel-configuration menu of RemoteControlSettingActivity. Saving
 * turns the row records into a JSON array and writes it as a .json file in the model's folder.
 * Loading reads such a file, or an asset of the same shape, through load, which builds the records
 * and hands them to a ResultCallback. Rename and delete pick a file by the chooser's index and
 * open a second dialog for the new name or a confirmation. Errors from reading, parsing or writing
 * are caught and reported through Logger.
 */
package app.shared.core.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.device.helper.utils.Logger;
import com.galbedex.devicehelper.ChannelView;
import com.galbedex.devicehelper.ParamsActivity;
import com.galbedex.devicehelper.R;
import com.galbedex.devicehelper.bean.RemoteControlSettingItem;
import com.galbedex.devicehelper.ui.activity.RemoteControlSettingActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import app.shared.core.protocol.ResultCallback;

/**
 * The channel configurations of RemoteControlSettingActivity, in the folder and JSON format of the
 * top-level ParamsActivity: an array of {index, mapping, min, mid, max, reverse, ooc}.
 */
public final class ConfigHelper {
    private ConfigHelper() {
    }

    /** The configuration folder of the model, the one ParamsActivity uses. */
    public static String getConfigPath(boolean t10) {
        // Any value other than t10 picks the T12 folder.
        return ParamsActivity.getConfigPath(t10 ? ChannelView.Model.T10 : ChannelView.Model.T12);
    }

    public static void showSingleChoiceDialog(RemoteControlSettingActivity activity, String title, CharSequence[] names,
                                              DialogInterface.OnClickListener listener) {
        // No item starts checked (-1). A tap calls the listener with its index as which, matching
        // the trailing dialog and which parameters of the methods below. The positive button only
        // closes the dialog.
        new AlertDialog.Builder(activity).setTitle(title)
                .setPositiveButton(android.R.string.cancel, null)
                .setSingleChoiceItems(names, -1, listener)
                .create()
                .show();
    }

    public static void saveConfig(EditText input, boolean t10, ArrayList<RemoteControlSettingItem> datas,
                                  RemoteControlSettingActivity activity, DialogInterface dialog, int which) {
        // Slashes are stripped so the name stays inside the config folder; e.g. "a/b" becomes
        // "ab", and "/" alone becomes empty and is refused.
        String name = input.getText().toString().replace("/", "");
        if (name.isEmpty()) {
            Logger.INSTANCE.log(activity.getString(R.string.enter_filename_please));
            return;
        }
        // "race" becomes "race.json" and "race.json" is kept as it is. The success message shows
        // the name without its extension.
        if (!name.endsWith(".json")) {
            name += ".json";
        }
        try {
            JSONArray array = new JSONArray();
            for (RemoteControlSettingItem item : datas) {
                array.put(new JSONObject().put("index", item.getIndex()).put("mapping", item.getMapping()).put("min", item.getMin())
                        .put("mid", item.getMid()).put("max", item.getMax()).put("reverse", item.getReverse()).put("ooc", item.getOoc()));
            }
            // The keys match those that load reads. writeStringToFile replaces any file of the
            // same name.
            FileUtils.writeStringToFile(new File(getConfigPath(t10), name), array.toString(), StandardCharsets.UTF_8);
            Logger.INSTANCE.log(activity.getString(R.string.save_config_ok) + " " + FilenameUtils.removeExtension(name));
        } catch (Exception e) {
            Logger.INSTANCE.log(activity.getString(R.string.save_config_failed));
        }
    }

    public static void loadSelectedConfig(Collection<File> files, ResultCallback callback, RemoteControlSettingActivity activity,
                                          CharSequence[] names, DialogInterface dialog, int which) {
        try {
            // which indexes both files and names, so the collection must iterate in the order the
            // names were built. A bad index throws and is logged as a load failure, and the
            // chooser is dismissed either way.
            load(FileUtils.readFileToString((File) files.toArray()[which], StandardCharsets.UTF_8), activity.isT10, callback, activity, names[which]);
        } catch (Exception e) {
            Logger.INSTANCE.log(activity.getString(R.string.load_config_failed));
        }
        dialog.dismiss();
    }

    public static void loadSelectedDefaultConfig(CharSequence[] items, RemoteControlSettingActivity activity, boolean t10,
                                                 ResultCallback callback, DialogInterface dialog, int which) {
        // e.g. a T10 with the item "Default" opens the params_folder string followed by
        // "/10/Default.json". T12 files sit directly in the folder.
        String path = activity.getString(R.string.params_folder) + (t10 ? "/10" : "") + "/" + items[which] + ".json";
        try (InputStream in = activity.getAssets().open(path)) {
            load(IOUtils.toString(in, StandardCharsets.UTF_8), t10, callback, activity, items[which]);
        } catch (Exception e) {
            Logger.INSTANCE.log(activity.getString(R.string.load_config_failed));
        }
        dialog.dismiss();
    }

    /** Hands on the configuration's records; a T10 has ten channels. */
    @SuppressWarnings("unchecked")
    private static void load(String json, boolean t10, ResultCallback callback, RemoteControlSettingActivity activity,
                             CharSequence name) throws JSONException {
        JSONArray array = new JSONArray(json);
        ArrayList<RemoteControlSettingItem> items = new ArrayList<>();
        // At most 10 records are read for T10 and 12 otherwise. Extra entries are ignored, and a
        // shorter array gives fewer rows.
        for (int i = 0; i < array.length() && items.size() < (t10 ? 10 : 12); i++) {
            JSONObject object = array.getJSONObject(i);
            RemoteControlSettingItem item = new RemoteControlSettingItem();
            // getInt and getBoolean throw on a missing or mistyped key, so one bad record aborts
            // the load before the callback sees any list.
            item.setIndex(object.getInt("index"));
            item.setMapping(object.getInt("mapping"));
            item.setMin(object.getInt("min"));
            item.setMid(object.getInt("mid"));
            item.setMax(object.getInt("max"));
            item.setReverse(object.getBoolean("reverse"));
            item.setOoc(object.getInt("ooc"));
            items.add(item);
        }
        // callback is a raw ResultCallback, hence the unchecked suppression. It receives the whole
        // ArrayList at once.
        callback.onResult(items);
        Logger.INSTANCE.log(activity.getString(R.string.load_config_ok) + " " + name);
    }

    public static void renameSelectedConfig(RemoteControlSettingActivity activity, MenuItem item, Collection<File> files,
                                            CharSequence[] names, DialogInterface dialog, int which) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_input, null);
        EditText input = view.findViewById(R.id.input);
        new AlertDialog.Builder(activity).setTitle(item.getTitle()).setView(view)
                .setPositiveButton(android.R.string.yes, (renameDialog, button) -> {
                    // The entered name gets ".json" appended, so "race" renames the file to
                    // "race.json" in the same folder.
                    String name = input.getText().toString();
                    if (name.isEmpty()) {
                        Logger.INSTANCE.log(activity.getString(R.string.enter_filename_please));
                        return;
                    }
                    File file = (File) files.toArray()[which];
                    // If renameTo returns false, nothing is logged. The success message names the
                    // file by its old name.
                    if (file.renameTo(new File(file.getParent(), name + ".json"))) {
                        Logger.INSTANCE.log(String.format(activity.getString(R.string.rename_config_ok), names[which]));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
        // The chooser closes as soon as the name dialog shows. The rename runs later, on
        // confirmation, with the captured files and which.
        dialog.dismiss();
    }

    public static void deleteSelectedConfig(RemoteControlSettingActivity activity, MenuItem item, CharSequence[] names,
                                            Collection<File> files, DialogInterface dialog, int which) {
        new AlertDialog.Builder(activity).setTitle(item.getTitle())
                .setMessage(String.format(activity.getString(R.string.delete_config_prompt), names[which]))
                .setPositiveButton(android.R.string.yes, (deleteDialog, button) -> {
                    // The file is deleted only after confirmation, and a failed delete logs
                    // nothing.
                    if (((File) files.toArray()[which]).delete()) {
                        Logger.INSTANCE.log(activity.getString(R.string.delete_config) + " " + names[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
        // As with rename, the chooser closes right away while the confirmation stays open.
        dialog.dismiss();
    }
}
