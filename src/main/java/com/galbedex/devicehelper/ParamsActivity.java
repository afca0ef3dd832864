/*
 * Edits, reads and writes the twelve channel settings of a connected remote over a serial link,
 * and keeps named JSON copies of them. Each channel row is a ChannelView: getParamsFrame packs all
 * rows into one frame after the inherited header, and setParams unpacks a frame back into them.
 * readParams and writeParams run the exchange on singleThreadPool and post a MSG_ code through
 * sendMessage. handleMessage then re-enables the menu and applies or reports the result. The model
 * field picks the frame's model code, the hidden channels and the config folder, and both the pool
 * task and the UI code use it.
 */
package com.galbedex.devicehelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.galbedex.devicehelper.ChannelView.Model;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 遥控器参数设置
 */
public class ParamsActivity extends BaseActivity implements com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks {

    /**
     * Result codes that the pool tasks in readParams and writeParams pass through sendMessage.
     * handleMessage switches on them to pick the toast and, for MSG_READ_SUCCESS, to apply the
     * frame carried in the message data.
     */
    private static final int MSG_WRITE_SUCCESS = 0;
    private static final int MSG_WRITE_ERROR = 1;
    private static final int MSG_WRITE_NODEBUG = 2;
    private static final int MSG_READ_SUCCESS = 3;
    private static final int MSG_READ_ERROR = 4;

    /**
     * One view per channel, filled by onCreate from the channel1 to channel12 layout ids. Array
     * position n is the channel number minus one and also the record position in the frame, so
     * reordering this array reorders the bytes sent to the device.
     */
    private final ChannelView[] channelViews = new ChannelView[12];
    /**
     * Stays T12 until a device reply or saved state says otherwise. It selects the model byte
     * written, which channels are hidden, and the folder used for saved and bundled configs.
     */
    private Model model = Model.T12;
    private byte[] lastParams;
    /**
     * Captured in onCreateOptionsMenu. Until then the enable and disable helpers return without
     * doing anything, so an exchange started before the menu exists leaves no item state behind.
     */
    private Menu menu;

    /**
     * Folder suffix per model, shared by the external config path and the asset path. T10 uses
     * "/10" and SG uses "/SG"; T12 or any other model uses the base folder itself.
     */
    private static String getConfigFolder(Model model) {
        switch (model) {
            case T10:
                return "/10";
            case SG:
                return "/SG";
            default:
                return "";
        }
    }

    /**
     * Builds the external-storage config directory for a model and creates it, with any missing
     * parents, when it does not exist yet, so callers can list or write files there straight away.
     * For example, T10 gives the Assistant directory plus "/10", while T12 gives the Assistant
     * directory itself.
     */
    public static String getConfigPath(Model model) {
        String path = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/FUAV/Assistant";
        path += getConfigFolder(model);
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Bytes per channel record in the frame: mapping, min, mid, max, reverse flag and OOC. Frame
     * length and every record offset are multiples of this value.
     */
    private static int getSingleParamsLength() {
        return 6;
    }

    /**
     * First channel index the model does not use, or -1 when all twelve are used. For T10 it is
     * 10, so indices 10 and 11 (channels 11 and 12) are zeroed in outgoing frames and hidden by
     * setParams.
     */
    private static int startIndexToHide(Model model) {
        switch (model) {
            case T10:
                return 10;
            default:
                return -1;
        }
    }

    /**
     * Maps the model byte of a device read reply to a Model. These codes are not the ones
     * modelToByte writes: -62 here against -61 for T10, and -46 against -45 for SG. Any other
     * value, including the code written for T12, yields T12.
     */
    private Model byteToModel(byte b) {
        switch (b) {
            case -46:
                return Model.SG;
            case -62:
                return Model.T10;
            default:
                return Model.T12;
        }
    }

    /**
     * Greys out the Read item while an exchange is in progress; the paired enable helpers and
     * handleMessage turn it back on.
     */
    private void disableR() {
        if (menu == null) return;
        menu.findItem(R.id.item_read).setEnabled(false);
    }

    private void disableW() {
        if (menu == null) return;
        menu.findItem(R.id.item_write).setEnabled(false);
    }

    /**
     * Asks for a file name and saves the current rows as JSON in the model's config folder. An
     * empty name shows a prompt and opens a fresh dialog by calling itself again. Slashes are
     * stripped, keeping the file directly in the model folder, and ".json" is added when missing:
     * typing "my/set" saves "myset.json" and the toast shows "myset".
     */
    private void doSave() {
        final View view = LayoutInflater.from(ParamsActivity.this).inflate(R.layout.dialog_input, null);
        final EditText input = view.findViewById(R.id.input);
        new AlertDialog.Builder(this)
                .setTitle(R.string.save_config)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString();
                        if (name.length() == 0) {
                            Toast.makeText(ParamsActivity.this,
                                    R.string.enter_filename_please, Toast.LENGTH_LONG)
                                    .show();
                            doSave();
                            return;
                        }
                        name = name.replace("/", "");
                        if (!name.endsWith(".json")) {
                            name += ".json";
                        }
                        String path = getConfigPath(model) + "/" + name;
                        if (saveToFile(new File(path))) {
                            Toast.makeText(ParamsActivity.this,
                                    getString(R.string.save_config_ok) + " " + FilenameUtils.removeExtension(name), Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Toast.makeText(ParamsActivity.this,
                                    R.string.save_config_failed, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    private void enableR() {
        if (menu == null) return;
        menu.findItem(R.id.item_read).setEnabled(true);
    }

    private void enableW() {
        if (menu == null) return;
        menu.findItem(R.id.item_write).setEnabled(true);
    }

    /**
     * Packs the rows into a write frame: the header bytes, the model code at header.length, the
     * record byte count 72 (12 × 6), one six-byte record per channel, and a BCC byte last. With a
     * header of h bytes, the frame is h + 75 bytes long. Channel 0 fills h + 2 to h + 7, channel
     * 11 fills h + 68 to h + 73, and the checksum sits at h + 74. The checksum is computed while
     * that last byte is still zero.
     */
    private byte[] getParamsFrame() {
        int paramsLength = getParamsLength();
        byte[] params = new byte[paramsLength];
        // The header's final byte lands at startPos, which is why every offset below is startPos
        // plus one or more.
        System.arraycopy(header, 0, params, 0, header.length);

        int singleParamsLength = getSingleParamsLength();
        int startPos = getStartPos();

        params[startPos + 1] = modelToByte(model);
        params[startPos + 2] = (byte) (channelViews.length * singleParamsLength);
        int n = 0;
        for (ChannelView item : channelViews) {
            int index = n * singleParamsLength;
            // getMapping already returns a byte, so it is copied without conversion.
            params[startPos + 3 + index] = item.getMapping();
            // min, mid and max keep only their low eight bits. setParams reads them back with &
            // 0xff, so values from 0 to 255 survive a write and read round trip, while 300 would
            // go out as 44.
            params[startPos + 4 + index] = (byte) item.getMin();
            params[startPos + 5 + index] = (byte) item.getMid();
            params[startPos + 6 + index] = (byte) item.getMax();
            // Inverted flag: a reversed channel is sent as 0x00 and a normal one as 0x01, matching
            // setParams, which treats 0 as reversed.
            params[startPos + 7 + index] = (byte) (item.getReverse() ? 0x00 : 0x01);

            // Always true with the six-byte record length; n * 6 then equals index, so OOC is the
            // record's sixth byte.
            if (singleParamsLength == 6) {
                params[startPos + 8 + n * 6] = (byte) item.getOOC();
            }

            // Channels at or past the model's hide index are sent as all zeros, whatever their
            // rows hold; for T10 that is n = 10 and n = 11.
            int idx = startIndexToHide(model);
            if (idx >= 0 && n >= idx) {
                params[startPos + 3 + index] = 0;
                params[startPos + 4 + index] = 0;
                params[startPos + 5 + index] = 0;
                params[startPos + 6 + index] = 0;
                params[startPos + 7 + index] = 0;
                if (singleParamsLength == 6) {
                    params[startPos + 8 + n * 6] = 0;
                }
            }

            n++;
        }
        params[params.length - 1] = UpdateActivity.BCC(params);
        return params;
    }

    /**
     * Twelve records of six bytes plus the header, the model byte, the count byte and the checksum
     * byte: 72 + 3 + header.length.
     */
    private int getParamsLength() {
        return channelViews.length * getSingleParamsLength() + 3 + header.length;
    }

    /**
     * Index of the header's last byte. The model byte follows at startPos + 1 and the count byte
     * at startPos + 2, both in parameter frames and in write replies.
     */
    private int getStartPos() {
        return header.length - 1;
    }

    /**
     * Model code placed in outgoing frames and in saved state, and expected back in a write reply.
     * onCreate inverts it by trying every Model. T12 and any unlisted model share -93.
     */
    private static byte modelToByte(Model model) {
        switch (model) {
            case T10:
                return -61;
            case SG:
                return -45;
            case T12:
            default:
                return -93;
        }
    }

    /**
     * Applies a saved JSON array to the rows. Entries whose index is outside 0 to 11 are skipped;
     * entries may come in any order or repeat, and a later one wins. A missing key or a non-object
     * element throws part way, leaving earlier entries applied; readFromFile turns that into
     * false. A mapping above 127 wraps through the byte cast, so 200 is stored as -56 and
     * paramsToJsonString writes it back as 200.
     */
    private boolean JsonStringToParams(String jsonString) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonString);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = (JSONObject) jsonArray.get(i);
            int index = object.getInt("index");
            if (index < 0 || index >= channelViews.length) {
                continue;
            }
            int mapping = object.getInt("mapping");
            ChannelView item = channelViews[index];
            item.setMapping((byte) mapping);
            item.setMin(object.getInt("min"));
            item.setMid(object.getInt("mid"));
            item.setMax(object.getInt("max"));
            item.setReverse(object.getBoolean("reverse"));
            item.setOOC(object.getInt("ooc"));
        }
        return true;
    }

    /**
     * Same parsing as JsonStringToParams, used for configs bundled in the assets. It neither
     * changes the model nor touches row visibility.
     */
    private boolean JsonStringToParamsAsset(String jsonString) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonString);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = (JSONObject) jsonArray.get(i);
            int index = object.getInt("index");
            if (index < 0 || index >= channelViews.length) {
                continue;
            }
            int mapping = object.getInt("mapping");
            ChannelView item = channelViews[index];
            item.setMapping((byte) mapping);
            item.setMin(object.getInt("min"));
            item.setMid(object.getInt("mid"));
            item.setMax(object.getInt("max"));
            item.setReverse(object.getBoolean("reverse"));
            item.setOOC(object.getInt("ooc"));
        }
        return true;
    }

    /**
     * Writes every row, hidden ones included, as one JSON object with its array position as index
     * and with the keys JsonStringToParams reads. Mapping is masked to 0 to 255, so a stored -56
     * is saved as 200.
     */
    private String paramsToJsonString() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        int n = 0;
        for (ChannelView item : channelViews) {
            JSONObject object = new JSONObject();
            object.put("index", n);
            object.put("mapping", item.getMapping() & 0xff);
            object.put("min", item.getMin());
            object.put("mid", item.getMid());
            object.put("max", item.getMax());
            object.put("reverse", item.getReverse());
            object.put("ooc", item.getOOC());
            jsonArray.put(object);
            n++;
        }
        return jsonArray.toString();
    }

    /**
     * Opens params_folder plus the model's folder plus the chosen name from the assets, reads it
     * as UTF-8 and applies it. Try-with-resources closes the stream on every path. Any failure,
     * such as a missing asset or bad JSON, is printed and yields false.
     */
    private boolean readFromAsset(String name) {
        try (InputStream is = getAssets().open(getString(R.string.params_folder)
                    + getConfigFolder(model) + "/" + name)) {
            String jsonString = IOUtils.toString(is, org.apache.commons.io.Charsets.toCharset("UTF-8"));
            return JsonStringToParamsAsset(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads a saved config as UTF-8 and applies it. Any read or parse failure is printed and
     * returns false, so the caller shows the load-failed toast.
     */
    private boolean readFromFile(File file) {
        try {
            String jsonString = FileUtils.readFileToString(file, org.apache.commons.io.Charsets.toCharset("UTF-8"));
            return JsonStringToParams(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends a read request and waits on the pool thread for a full parameter frame. Both menu
     * items stay disabled until a path re-enables them. No connection, a short write or a header
     * mismatch re-enables them directly without a message, while a short reply, an exception or
     * success goes through handleMessage.
     */
    private void readParams() {
        disableR();
        disableW();

        // When connected() fails, nothing is queued and the items come back at once.
        if (!connected()) {
            Toast.makeText(ParamsActivity.this, R.string.connection_failed, Toast.LENGTH_SHORT)
                    .show();
            enableW();
            enableR();
            return;
        }

        singleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Request body that follows the header. Its final 0x00 is a placeholder
                    // overwritten by the checksum, so with a header of h bytes the request is h +
                    // 5 bytes.
                    byte[] cmd = new byte[]{(byte) 0xa2, 0x02, 'R', 0x01, 0x00};
                    byte[] data = new byte[header.length + cmd.length];
                    System.arraycopy(header, 0, data, 0, header.length);
                    System.arraycopy(cmd, 0, data, header.length, cmd.length);
                    data[data.length - 1] = UpdateActivity.BCC(data);

                    // write reports the bytes sent; anything short of the full request abandons
                    // the read with no toast.
                    int bytesWrite = write(data);
                    if (bytesWrite != data.length) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableW();
                                enableR();
                            }
                        });
                        return;
                    }
                    // A complete read reply is the same size as a frame built by getParamsFrame.
                    data = new byte[getParamsLength()];
                    int bytesRead = read(data);
                    if (bytesRead != data.length) {
                        // A short reply may be a refusal: 'N' then 'O' at startPos + 3 and
                        // startPos + 4 maps to MSG_WRITE_NODEBUG, which handleMessage reports
                        // before leaving Write disabled. Any other short reply is a read error.
                        if (data[getStartPos() + 3] == 'N' && data[getStartPos() + 4] == 'O') {
                            Message msg = new Message();
                            msg.what = MSG_WRITE_NODEBUG;
                            sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = MSG_READ_ERROR;
                            sendMessage(msg);
                        }
                        return;
                    }
                    // A reply whose leading bytes do not match the header is dropped with no
                    // message.
                    if (!arrayEquals(header, header.length, data, header.length)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableW();
                                enableR();
                            }
                        });
                        return;
                    }
                    // The model is taken from the reply before setParams runs, so the hide index
                    // and setModel in setParams follow the device rather than the previous model.
                    model = byteToModel(data[header.length]);

                    Bundle bundle = new Bundle();
                    // The whole frame is handed on unchecked; setParams later checks its length,
                    // count byte and checksum.
                    bundle.putByteArray("params", data);
                    Message msg = new Message();
                    msg.what = MSG_READ_SUCCESS;
                    msg.setData(bundle);
                    sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = MSG_READ_ERROR;
                    sendMessage(msg);
                }
            }
        });
    }

    /**
     * True once any row reports a change. setParams and onCreate clear the flags one second after
     * they fill the rows, so only later changes count.
     */
    private boolean requireSave() {
        for (ChannelView item : channelViews) {
            if (item.hasChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the rows as UTF-8 JSON, replacing any file of the same name. A JSON or I/O error is
     * printed and returns false.
     */
    private boolean saveToFile(File file) {
        try {
            String jsonString = paramsToJsonString();
            FileUtils.writeStringToFile(file, jsonString, org.apache.commons.io.Charsets.toCharset("UTF-8"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Validates a frame and loads it into the rows. The length must be header.length + 75, the
     * count byte at startPos + 2 must be 72, and the last byte must equal BCC of the whole array.
     * Otherwise a checksum toast is shown and false is returned without touching any row. The
     * model byte is not read here, so callers set model first.
     */
    private boolean setParams(byte[] params) {
        int singleParamsLength = getSingleParamsLength();
        int paramsLength = getParamsLength();
        int startPos = getStartPos();

        if (params.length != paramsLength
                || params[startPos + 2] != (byte) (channelViews.length * singleParamsLength)
                || params[params.length - 1] != UpdateActivity.BCC(params)) {
            Toast.makeText(ParamsActivity.this, R.string.data_checksum_error, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        int n = 0;
        for (ChannelView item : channelViews) {
            item.setModel(model);

            int index = n * singleParamsLength;

            item.setMapping(params[startPos + 3 + index]);
            // Masking turns the signed bytes into 0 to 255, so a raw -1 becomes 255.
            item.setMin(params[startPos + 4 + index] & 0xff);
            item.setMid(params[startPos + 5 + index] & 0xff);
            item.setMax(params[startPos + 6 + index] & 0xff);
            // Zero means reversed, the inverse of getParamsFrame's encoding; any other byte means
            // normal.
            item.setReverse(params[startPos + 7 + index] == 0);

            if (singleParamsLength == 6) {
                item.setOOC(params[startPos + 8 + n * 6] & 0xff);
            } else {
                item.setOOC(0);
            }

            // Visibility is reset first, so rows hidden under a previous model reappear when a
            // model without a hide index is loaded.
            item.setVisibility(View.VISIBLE);
            int startIndexToHide = startIndexToHide(model);
            if (startIndexToHide >= 0 && n >= startIndexToHide) {
                item.setVisibility(View.GONE);
            }

            n++;
        }
        // The setters above may flag rows as changed. Clearing all flags one second later keeps a
        // freshly loaded frame from counting as unsaved edits in requireSave.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (ChannelView item : channelViews) {
                    item.setChanged(false);
                }
            }
        }, 1000);
        return true;
    }

    /**
     * Sends the current rows as one frame and waits for a short acknowledgement of header.length +
     * 5 bytes: header, model code, the length byte 0x02, two status characters and a checksum.
     * With a header of h bytes, 'O' and 'K' sit at h + 2 and h + 3. A short write, a short reply
     * or a failed check re-enables the menu with no toast. Otherwise the status picks
     * MSG_WRITE_SUCCESS, MSG_WRITE_NODEBUG or MSG_WRITE_ERROR.
     */
    private void writeParams() {
        disableR();
        disableW();

        if (!connected()) {
            Toast.makeText(ParamsActivity.this, R.string.connection_failed, Toast.LENGTH_SHORT)
                    .show();
            enableW();
            enableR();
            return;
        }

        // The frame is built on the UI thread, before handing off to the pool, because getParamsFrame
        // reads the channel views.
        final byte[] params = getParamsFrame();
        singleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int bytesWrite = write(params);
                    if (bytesWrite != params.length) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableW();
                                enableR();
                            }
                        });
                        return;
                    }
                    byte[] tmpParams = new byte[4 + 1 + header.length];
                    int startPos = getStartPos();
                    int bytesRead = read(tmpParams);
                    if (bytesRead != tmpParams.length) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableW();
                                enableR();
                            }
                        });
                        return;
                    }
                    // The reply must echo the header, carry a valid checksum over its bytes, name
                    // the model this frame was built for, and declare two status bytes.
                    if (!arrayEquals(header, header.length, tmpParams, header.length)
                            || tmpParams[tmpParams.length - 1] != UpdateActivity.BCC(tmpParams)
                            || tmpParams[startPos + 1] != modelToByte(model)
                            || tmpParams[startPos + 2] != 0x02) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableW();
                                enableR();
                            }
                        });
                        return;
                    }
                    // 'OK' confirms the write, 'NO' means the device refused it, and any other
                    // pair counts as a failed write.
                    if (tmpParams[startPos + 3] == 'O' && tmpParams[startPos + 4] == 'K') {
                        Message msg = new Message();
                        msg.what = MSG_WRITE_SUCCESS;
                        sendMessage(msg);
                    } else if (tmpParams[startPos + 3] == 'N' && tmpParams[startPos + 4] == 'O') {
                        Message msg = new Message();
                        msg.what = MSG_WRITE_NODEBUG;
                        sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = MSG_WRITE_ERROR;
                        sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = MSG_WRITE_ERROR;
                    sendMessage(msg);
                }
            }
        });
    }

    /**
     * Turns both items back on before reporting, so every posted result ends the busy state. For
     * MSG_WRITE_NODEBUG, Write is then disabled again, leaving only Read available.
     * MSG_READ_SUCCESS applies the frame through setParams, which shows its own toast when
     * validation fails; an exception there shows the read-failed toast instead.
     */
    @Override
    protected void handleMessage(Message msg) {
        enableR();
        enableW();
        switch (msg.what) {
            case MSG_WRITE_SUCCESS:
                Toast.makeText(ParamsActivity.this,
                        R.string.write_succeed, Toast.LENGTH_SHORT).show();
                break;
            case MSG_WRITE_ERROR:
                Toast.makeText(ParamsActivity.this,
                        R.string.write_failed, Toast.LENGTH_SHORT).show();
                break;
            case MSG_WRITE_NODEBUG:
                Toast.makeText(ParamsActivity.this,
                        R.string.write_failed_recv, Toast.LENGTH_SHORT).show();
                disableW();
                break;
            case MSG_READ_SUCCESS:
                try {
                    Bundle bundle = msg.getData();
                    byte[] params = bundle.getByteArray("params");
                    if (setParams(params)) {
                        Toast.makeText(ParamsActivity.this, R.string.read_succeed, Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ParamsActivity.this, R.string.read_failed, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case MSG_READ_ERROR:
                Toast.makeText(ParamsActivity.this, R.string.read_failed, Toast.LENGTH_SHORT)
                        .show();
                break;
            default:
                break;
        }
    }

    /**
     * Asks before leaving when any row has unsaved changes. Only Yes runs the default back
     * handling; No leaves the screen as it is.
     */
    @Override
    public void onBackPressed() {
        if (requireSave()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.exit_params_prompt)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ParamsActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Switches every row to the landscape or portrait arrangement for the new orientation, so the
     * rows follow the rotation without being rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        boolean horizontal = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        for (ChannelView item : channelViews) {
            item.setHorizontal(horizontal);
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Binds the twelve rows, restores the model from a saved frame, clears change flags and starts
     * the connection. A successful connection leads to readParams through onSerialConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_params);

        // Rows are found by the ids channel1 to channel12 looked up by name. Each starts with the
        // channel label plus its number, its own number as mapping, and the current orientation.
        // Even-numbered rows get a faint tint so the rows alternate.
        for (int n = 1; n <= channelViews.length; ++n) {
            String idHolder = "channel" + n;
            int id = getResources().getIdentifier(idHolder, "id", getPackageName());
            ChannelView view = findViewById(id);
            view.setHeader(getString(R.string.channel) + " " + n);
            view.setMapping((byte) n);
            boolean horizontal = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            view.setHorizontal(horizontal);
            if (n % 2 == 0) {
                view.setBackgroundColor(Color.parseColor("#10ffebee"));
            }

            channelViews[n - 1] = view;
        }

        // The layout also holds rows 13 to 16, which this code never fills or sends, so they are
        // hidden.
        findViewById(R.id.channel13).setVisibility(View.GONE);
        findViewById(R.id.channel14).setVisibility(View.GONE);
        findViewById(R.id.channel15).setVisibility(View.GONE);
        findViewById(R.id.channel16).setVisibility(View.GONE);

        // A frame saved before recreation is kept here and applied in onResume. Its model code is
        // the one modelToByte wrote.
        if (savedInstanceState != null && savedInstanceState.containsKey("params")) {
            lastParams = savedInstanceState.getByteArray("params");
            // Each Model's code is compared with the saved model byte. If none matches, model
            // stays T12.
            for (Model saved : Model.values()) {
                if (modelToByte(saved) == lastParams[getStartPos() + 1]) {
                    model = saved;
                }
            }
        }

        ObservableScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.setScrollViewCallbacks(this);

        // Clears, one second on, any change flags that setting up the rows may have raised, so
        // opening the screen does not count as an edit.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (ChannelView item : channelViews) {
                    item.setChanged(false);
                }
            }
        }, 1000);

        // A successful connection calls onSerialConnected, which starts a read.
        connectDevice();
    }

    /**
     * Keeps the menu so the read and write helpers can toggle its items, and hides the online
     * configuration item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_params, menu);
        menu.findItem(R.id.item_load_online_configuration).setVisible(false);
        this.menu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        singleThreadPool.shutdown();
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Dispatches menu actions. The config-file actions list the .json files directly in the
     * model's folder and show them without extension. The picked position indexes cfgs.toArray(),
     * which iterates the same collection as the labels, so each label stays paired with its file.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home behaves like back: unsaved edits need confirmation before finish.
                if (requireSave()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.exit_params_prompt)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                } else {
                    finish();
                }
                return true;
            case R.id.item_read:
                readParams();
                return true;
            case R.id.item_write:
                writeParams();
                return true;
            case R.id.item_load_cfg: {
                // Only the top level of the folder is searched; an empty folder shows the
                // not-found toast and stops.
                Collection<File> files = FileUtils.listFiles(new File(getConfigPath(model)), new String[]{"json"},
                        false);
                if (files.size() == 0) {
                    Toast.makeText(ParamsActivity.this, R.string.config_no_found, Toast.LENGTH_LONG)
                            .show();
                    return true;
                }
                final CharSequence[] items = new CharSequence[files.size()];
                int n = 0;
                for (File file : files) {
                    items[n++] = FilenameUtils.removeExtension(file.getName());
                }
                final Collection<File> cfgs = files;
                new AlertDialog.Builder(this)
                        .setTitle(item.getTitle())
                        .setPositiveButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Loading fills the rows without changing the model or row
                                // visibility.
                                File file = (File) cfgs.toArray()[which];
                                if (readFromFile(file)) {
                                    Toast.makeText(ParamsActivity.this,
                                            getString(R.string.load_config_ok) + " " + items[which],
                                            Toast.LENGTH_LONG)
                                            .show();
                                } else {
                                    Toast.makeText(ParamsActivity.this,
                                            R.string.load_config_failed, Toast.LENGTH_LONG)
                                            .show();
                                }
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                return true;
            }
            case R.id.item_load_def_cfg:
                try {
                    // Lists the bundled configs for the model. Names not ending in ".json" are
                    // dropped, and the chosen name gets ".json" back before readFromAsset opens
                    // it. An exception while listing or showing ends the action with no message.
                    String[] files = getAssets().list(getString(R.string.params_folder)
                            + getConfigFolder(model));
                    if (files == null || files.length == 0) {
                        Toast.makeText(ParamsActivity.this,
                                R.string.config_no_found, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    ArrayList<String> list = new ArrayList<>();
                    for (String file : files) {
                        if (file.endsWith(".json")) {
                            String name = FilenameUtils.removeExtension(file);
                            list.add(name);
                        }
                    }
                    final CharSequence[] items = new CharSequence[list.size()];
                    list.toArray(items);
                    new AlertDialog.Builder(this)
                            .setTitle(item.getTitle())
                            .setPositiveButton(android.R.string.cancel, null)
                            .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String file = items[which] + ".json";
                                    if (readFromAsset(file)) {
                                        Toast.makeText(ParamsActivity.this,
                                                getString(R.string.load_config_ok) + " " + items[which],
                                                Toast.LENGTH_LONG)
                                                .show();
                                    } else {
                                        Toast.makeText(ParamsActivity.this,
                                                R.string.load_config_failed, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                } catch (Exception e) {
                }
                return true;
            case R.id.item_save_cfg:
                doSave();
                return true;
            // Renaming asks for a new base name in a second dialog; an empty name shows a prompt
            // and renames nothing. The file stays in its folder with ".json" added. The toast
            // appears only when the rename succeeds and names the old file.
            case R.id.item_rename_cfg: {
                Collection<File> files = FileUtils.listFiles(new File(getConfigPath(model)),
                        new String[]{"json"}, false);
                if (files.size() == 0) {
                    Toast.makeText(ParamsActivity.this,
                            R.string.config_no_found, Toast.LENGTH_LONG).show();
                    return true;
                }
                final CharSequence[] items = new CharSequence[files.size()];
                int n = 0;
                for (File file : files) {
                    items[n++] = FilenameUtils.removeExtension(file.getName());
                }
                final Collection<File> cfgs = files;
                new AlertDialog.Builder(this)
                        .setTitle(item.getTitle())
                        .setPositiveButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog1, final int which1) {
                                View view = LayoutInflater.from(ParamsActivity.this)
                                        .inflate(R.layout.dialog_input, null);
                                final EditText input = view.findViewById(R.id.input);
                                new AlertDialog.Builder(ParamsActivity.this)
                                        .setTitle(item.getTitle())
                                        .setView(view)
                                        .setPositiveButton(android.R.string.yes,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        String name = input.getText().toString();
                                                        if (name.length() == 0) {
                                                            Toast.makeText(ParamsActivity.this,
                                                                    R.string.enter_filename_please,
                                                                    Toast.LENGTH_LONG)
                                                                    .show();
                                                            return;
                                                        }
                                                        File file = (File) cfgs.toArray()[which1];
                                                        if (file.renameTo(new File(file.getParent()
                                                                + "/" + name + ".json"))) {
                                                            Toast.makeText(ParamsActivity.this,
                                                                    String.format(
                                                                            getString(R.string.rename_config_ok),
                                                                            items[which1]),
                                                                    Toast.LENGTH_LONG)
                                                                    .show();
                                                        }
                                                    }
                                                })
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .create()
                                        .show();
                                dialog1.dismiss();
                            }
                        })
                        .create()
                        .show();
                return true;
            }
            // Deleting asks for confirmation naming the file; the toast appears only when the
            // delete succeeds.
            case R.id.item_delete_cfg: {
                Collection<File> files = FileUtils.listFiles(new File(getConfigPath(model)), new String[]{"json"},
                        false);
                if (files.size() == 0) {
                    Toast.makeText(ParamsActivity.this,
                            R.string.config_no_found, Toast.LENGTH_LONG).show();
                    return true;
                }
                final CharSequence[] items = new CharSequence[files.size()];
                int n = 0;
                for (File file : files) {
                    items[n++] = FilenameUtils.removeExtension(file.getName());
                }
                final Collection<File> cfgs = files;
                new AlertDialog.Builder(this)
                        .setTitle(item.getTitle())
                        .setPositiveButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog1, final int which1) {
                                new AlertDialog.Builder(ParamsActivity.this)
                                        .setTitle(item.getTitle())
                                        .setMessage(String.format(
                                                getString(R.string.delete_config_prompt),
                                                items[which1]))
                                        .setPositiveButton(android.R.string.yes,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        File file = (File) cfgs.toArray()[which1];
                                                        if (file.delete()) {
                                                            Toast.makeText(ParamsActivity.this,
                                                                    getString(R.string.delete_config)
                                                                            + " " + items[which1],
                                                                    Toast.LENGTH_LONG)
                                                                    .show();
                                                        }
                                                    }
                                                })
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .create()
                                        .show();
                                dialog1.dismiss();
                            }
                        })
                        .create()
                        .show();
                return true;
            }
            // Retries the connection; a success again triggers a read.
            case R.id.item_connect:
                connectDevice();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // lastParams is only set from saved state. When present, it is applied on the first resume
        // of this instance and goes through the same validation as a device reply.
        if (lastParams != null) {
            setParams(lastParams);
            lastParams = null;
        }
    }

    /**
     * Stores the current rows as a full frame under "params", so that after recreation onCreate
     * can restore the model and onResume the values. Hidden channels are stored as zeros, as in a
     * write. The model byte and checksum are written again over the values getParamsFrame already
     * produced.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        byte[] params = getParamsFrame();
        params[getStartPos() + 1] = modelToByte(model);
        params[params.length - 1] = UpdateActivity.BCC(params);
        outState.putByteArray("params", params);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Runs once the connection succeeds and reads the device, so the rows show its current
     * settings.
     */
    @Override
    protected void onSerialConnected() {
        readParams();
    }

    /**
     * Hides the action bar when a scroll gesture ends moving up and shows it again when it ends
     * moving down; other states leave it as it is.
     */
    @Override
    public void onUpOrCancelMotionEvent(com.github.ksoichiro.android.observablescrollview.ScrollState scrollState) {
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }
        if (scrollState == com.github.ksoichiro.android.observablescrollview.ScrollState.UP) {
            if (ab.isShowing()) {
                ab.hide();
            }
        } else if (scrollState == com.github.ksoichiro.android.observablescrollview.ScrollState.DOWN) {
            if (!ab.isShowing()) {
                ab.show();
            }
        }
    }
}
