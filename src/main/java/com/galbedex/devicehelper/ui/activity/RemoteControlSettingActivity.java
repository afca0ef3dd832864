/*
 * Shows a device's remote-control channel settings in a RecyclerView, reads them from the device
 * and writes them back as byte frames. onCreate wires the adapter to the shared settings list and
 * calls connectDevice, and onDeviceReady then sends a read request. onDataReceived parses the
 * reply into 6-byte items, sets isT10 from the reply's command byte, and swaps the list in on the
 * UI thread. The menu actions either build write frames from settings or replace settings from
 * bundled assets, an online request or JSON files in a folder that isT10 selects. Each outgoing
 * frame is header, command byte, length byte, payload and an XOR checksum byte from byteChecksum.
 */
package com.galbedex.devicehelper.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galbedex.devicehelper.R;
import com.galbedex.devicehelper.bean.RemoteControlSettingItem;

import com.device.helper.base.BaseActivity;
import com.device.helper.network.RetrofitClient;
import com.device.helper.utils.HexUtils;
import com.device.helper.utils.Logger;

import app.shared.core.config.ConfigHelper;
import app.shared.core.protocol.ResultCallback;
import app.shared.core.ui.activity.OnlineConfigCallback;
import app.shared.core.ui.activity.RemoteControlAdapterListener;
import app.shared.core.ui.adapter.RemoteControlSettingAdapter;
import databinding.ActivityRemoteControlSettingBinding;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.ranges.IntRange;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 遥控器设置
 */
public final class RemoteControlSettingActivity extends BaseActivity {
    /**
     * Set only by a successful read reply and false before one arrives. It selects the write frame
     * layout and the config folders, and it is copied into the adapter.
     */
    public boolean isT10;
    /**
     * Shared with the adapter. Read replies and config loads replace the whole list rather than
     * editing it, and the write and save actions read whichever list is current at that moment.
     */
    public ArrayList<RemoteControlSettingItem> settings;
    public ActivityRemoteControlSettingBinding binding;
    public RemoteControlSettingAdapter adapter;

    public enum DeviceModel {
        NONE,
        T12,
        T10
    }

    {
        DeviceModel model = DeviceModel.NONE;
        // Instance initializers run before onCreate, so settings is already a non-null empty list
        // when the adapter is built around it.
        settings = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // binding must be assigned before the recyclerView and adapter setup below can use it.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_remote_control_setting);
        RecyclerView recyclerView = binding.recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RemoteControlSettingAdapter(settings);
        adapter.listener = new RemoteControlAdapterListener(this);
        binding.recyclerView.setAdapter(adapter);
        // No read is sent here. The first read request waits for onDeviceReady.
        connectDevice();
    }

    /**
     * 处理接收到的数据：读取、保存的应答
     */
    @Override
    public void onDataReceived(byte[] datas) {
        String msg;
        // The header, command and length bytes plus the two status bytes read below need
        // header.length + 4 bytes. Shorter or null frames are ignored without a message.
        if (datas == null || datas.length < header.length + 4) {
            return;
        }
        // Java bytes are signed, so command values above 127 appear as negatives such as -94.
        byte cmd = datas[header.length];
        // There are three read-reply command bytes. -62 sets isT10 to true, and -94 or -46 set it
        // to false.
        if (cmd == -94 || cmd == -62 || cmd == -46) {
            byte[] yes_no = new byte[2];
            System.arraycopy(datas, header.length + 2, yes_no, 0, 2);
            // The status pair sits right after the length byte. On the failure pair, settings and
            // isT10 keep their old values.
            if (yes_no[0] == 78 && yes_no[1] == 79) {
                msg = getString(R.string.write_failed_recv);
            } else {
                if (cmd == -94 || cmd == -46) {
                    isT10 = false;
                } else if (cmd == -62) {
                    isT10 = true;
                }
                if (adapter != null) {
                    adapter.isT10 = isT10;
                }
                // 接收帧的十六进制文本
                bytesToHex(datas);
                // 帧头 + 命令 + 数据长度 + 每项6字节数据
                byte length = datas[header.length + 1];
                ArrayList<RemoteControlSettingItem> items = new ArrayList<>();
                // count is limited by both the length byte and the bytes actually received. For
                // example, a length byte of 72 in a frame of h+75 bytes gives min(12, 73/6=12) =
                // 12 items. A length byte above 127 reads as negative, so count drops to zero or
                // below and no items are parsed.
                int count = Math.min(length / 6, (datas.length - header.length - 2) / 6);
                for (int i = 0; i < count; i++) {
                    // IntRange is inclusive at both ends, so item i covers bytes header.length + 2
                    // + 6i through header.length + 7 + 6i. For example, item 0 is h+2..h+7 and
                    // item 1 is h+8..h+13, which skips the command and length bytes.
                    IntRange indices = new IntRange(header.length + 1 + i * 6 + 1,
                        (i + 1) * 6 + header.length + 1);
                    // slice returns boxed Bytes, so every field read below masks each one back to
                    // an unsigned value.
                    List<Byte> bytes = ArraysKt.slice(datas, indices);

                    RemoteControlSettingItem item = new RemoteControlSettingItem();
                    item.setIndex(i);
                    // & 0xFF maps signed bytes into 0..255, so byte -56 becomes 200.
                    item.setMapping(bytes.get(0) & 0xFF);
                    item.setMin(bytes.get(1) & 0xFF);
                    item.setMid(bytes.get(2) & 0xFF);
                    item.setMax(bytes.get(3) & 0xFF);
                    // A zero byte means reversed. The write path encodes reversed as 0 and not
                    // reversed as 1, so values survive a read and write round trip.
                    item.setReverse((bytes.get(4) & 0xFF) == 0);
                    item.setOoc(bytes.get(5) & 0xFF);
                    items.add(item);
                }
                // For T10 replies the last two parsed items are dropped, so 12 parsed items leave
                // 10. The isEmpty guard stops this early if fewer than two items were parsed.
                if (isT10) {
                    for (int k = 0; k < 2 && !items.isEmpty(); k++) {
                        items.remove(items.size() - 1);
                    }
                }

                // The swap is posted to the UI thread so that settings and the adapter change
                // together there. Until it runs, settings still holds the previous list.
                runOnUiThread(() -> {
                    settings = items;
                    if (adapter != null) {
                        adapter.setItems(items);
                    }
                });
                msg = getString(R.string.read_successful);
            }
        } else if (cmd == -93 || cmd == -61 || cmd == -45) {
            byte[] yes_no = new byte[2];
            System.arraycopy(datas, header.length + 2, yes_no, 0, 2);
            // Save replies have one status pair for success and one for failure. Any other pair
            // returns without logging.
            if (yes_no[0] == 79 && yes_no[1] == 75) {
                msg = getString(R.string.save_successful);
            } else if (yes_no[0] == 78 && yes_no[1] == 79) {
                msg = getString(R.string.write_failed_recv);
            } else {
                return;
            }
        } else {
            // Frames with any other command byte are ignored.
            return;
        }
        Logger.INSTANCE.log(msg);
    }

    /**
     * 连接后读取参数
     */
    @Override
    public void onDeviceReady() {
        // Each time the base class reports the device ready, the parameters are read again.
        sendReadCommand();
    }

    // region 菜单事件处理

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled cases break out to the final return true. Unknown ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.item_write: {
                // region 写参数
                if (isT10) {
                    // With no settings, nothing is sent, but the menu event still counts as
                    // handled.
                    if (settings == null || settings.isEmpty()) {
                        break;
                    }
                    // The T10 payload length is fixed at 72 bytes, which is 12 items of 6 bytes.
                    // The frame is header, command, length, 72 data bytes and checksum, so
                    // header.length + 75 bytes in all.
                    byte[] sData = new byte[header.length + 72 + 3];
                    System.arraycopy(header, 0, sData, 0, header.length);
                    // -61 is also one of the save-reply command bytes that onDataReceived accepts.
                    sData[header.length] = -61;
                    sData[header.length + 1] = 72;
                    int index = header.length + 2;
                    // Each item writes 6 bytes. With the 10 items a T10 read leaves, 60 payload
                    // bytes are filled and the remaining 12 stay zero before the checksum.
                    for (RemoteControlSettingItem setting : settings) {
                        byte val;
                        // The (byte) cast keeps the low 8 bits, so 200 is sent as -56. This
                        // reverses the & 0xFF used when reading.
                        sData[index++] = (byte) setting.getMapping();
                        sData[index++] = (byte) setting.getMin();
                        sData[index++] = (byte) setting.getMid();
                        sData[index++] = (byte) setting.getMax();
                        if (!setting.getReverse()) {
                            val = 1;
                        } else
                            val = 0;
                        sData[index++] = val;
                        sData[index++] = (byte) setting.getOoc();
                    }
                    // The last slot holds the XOR of every byte before it, including the header.
                    int i = sData.length - 1;
                    sData[i] = byteChecksum(sData, 0, i);
                    sendData(sData);
                    bytesToHex(sData);
                } else {
                    if (settings == null || settings.isEmpty()) {
                        break;
                    }
                    // This payload grows with the list, so 10 items give a length byte of 60 and a
                    // frame of header.length + 63 bytes.
                    byte[] sData = new byte[header.length + 3 + 6 * settings.size()];
                    System.arraycopy(header, 0, sData, 0, header.length);
                    // -93 is also one of the save-reply command bytes accepted in onDataReceived.
                    sData[header.length] = -93;
                    sData[header.length + 1] = (byte) (6 * settings.size());
                    int index = header.length + 2;
                    for (RemoteControlSettingItem setting : settings) {
                        byte val;
                        sData[index++] = (byte) setting.getMapping();
                        sData[index++] = (byte) setting.getMin();
                        sData[index++] = (byte) setting.getMid();
                        sData[index++] = (byte) setting.getMax();
                        if (!setting.getReverse()) {
                            val = 1;
                        } else
                            val = 0;
                        sData[index++] = val;
                        sData[index++] = (byte) setting.getOoc();
                    }
                    int i = sData.length - 1;
                    sData[i] = byteChecksum(sData, 0, i);
                    sendData(sData);
                    bytesToHex(sData);
                }
                break;
            }
            // endregion

            // region 读参数
            case R.id.item_read:
                sendReadCommand();
                break;
            // endregion

            case R.id.item_load_def_cfg: {
                /////// 内置默认配置加载 ////////
                String title = item.getTitle().toString();
                // isT10 is captured at click time, so a reply arriving later cannot change which
                // asset folder is used.
                boolean t10 = isT10;
                // Unlike the read path, this sets adapter.datas directly and refreshes the whole
                // list. The adapter's isT10 is left unchanged.
                ResultCallback call = new ResultCallback<ArrayList<RemoteControlSettingItem>>() {
                    @Override
                    public void onResult(ArrayList<RemoteControlSettingItem> datas) {
                        if (datas != null) {
                            settings = datas;
                            if (adapter != null) {
                                adapter.datas = datas;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                };
                try {
                    // The asset folder name comes from params_folder, with "/10" appended for T10.
                    String[] list = getAssets().list(getString(R.string.params_folder) +
                        (t10 ? "/10" : ""));
                    if (list != null && !(list.length == 0)) {
                        List<String> fileNames = new ArrayList<>();
                        for (String asset : list) {
                            // Only .json assets are listed, shown without their extension. The
                            // dialog's which index points into the same items array.
                            if (asset.endsWith(".json")) {
                                fileNames.add(FilenameUtils.removeExtension(asset));
                            }
                        }

                        CharSequence[] items = new CharSequence[fileNames.size()];
                        fileNames.toArray(items);
                        DialogInterface.OnClickListener listener = (dialogInterface, which) ->
                            ConfigHelper.loadSelectedDefaultConfig(items, this, t10, call, dialogInterface, which);
                        // The positive button is labelled cancel and has a null listener, so it
                        // only dismisses the dialog.
                        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
                            .setPositiveButton(android.R.string.cancel, null)
                            .setSingleChoiceItems(items, -1, listener)
                            .create();
                        dialog.show();
                    } else {
                        Logger.INSTANCE.log(getString(R.string.config_no_found));
                    }
                } catch (Exception ignored) {
                }
                break;
            }
/////// 加载配置参数 结束 ////////

            case R.id.item_load_online_configuration: {
                /////// 加载在线配置 ////////
                String title = item.getTitle().toString();
                // The request runs asynchronously. OnlineConfigCallback receives this activity and
                // the menu title to handle the response.
                RetrofitClient.INSTANCE.getApi().getRemoteControlSettings().enqueue(new OnlineConfigCallback(this,
                    title));
                break;
            }
            // 保存配置参数
            case R.id.item_save_cfg: {
                boolean t10 = isT10;
                // The list is captured when the menu is clicked. If a read reply replaces settings
                // before OK is pressed, the earlier list is the one saved.
                ArrayList<RemoteControlSettingItem> datas = settings;
                View viewInflated = LayoutInflater.from(this).inflate(R.layout.dialog_input
                    , null);
                final EditText input = viewInflated.findViewById(R.id.input);
                AlertDialog dialog = (new AlertDialog.Builder(this)).setTitle(R.string.save_config)
                    .setView(viewInflated)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> ConfigHelper.saveConfig(input,
                        t10, datas, this, dialogInterface, which))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
                dialog.show();
                break;
            }
            // 更改配置参数名称
            case R.id.item_rename_cfg: {
                boolean t10 = isT10;
                // The listing is non-recursive and matches only the json extension, in a folder
                // chosen by the captured t10.
                Collection<File> files = FileUtils.listFiles(new File(ConfigHelper.getConfigPath(t10)),
                    new String[]{"json"}, false);
                if (files.isEmpty()) {
                    Logger.INSTANCE.log(getString(R.string.config_no_found));
                } else {
                    CharSequence[] names = new CharSequence[files.size()];
                    int i = 0;
                    for (File file : files) {
                        // names is filled in the collection's iteration order, so a dialog index
                        // lines up with the same position in files.
                        names[i] = FilenameUtils.removeExtension(file.getName());
                        i++;
                    }
                    new AlertDialog.Builder(this).setTitle(item.getTitle())
                        .setPositiveButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(names, -1, (dialogInterface, which) ->
                            ConfigHelper.renameSelectedConfig(this, item, files, names, dialogInterface, which))
                        .create()
                        .show();
                }
                break;
            }
            // 删除配置参数
            case R.id.item_delete_cfg: {
                boolean t10 = isT10;
                Collection<File> files = FileUtils.listFiles(new File(ConfigHelper.getConfigPath(t10)),
                    new String[]{"json"}, false);
                if (files.isEmpty()) {
                    Logger.INSTANCE.log(getString(R.string.config_no_found));
                } else {
                    CharSequence[] names = new CharSequence[files.size()];
                    int i = 0;
                    for (File file : files) {
                        names[i] = FilenameUtils.removeExtension(file.getName());
                        i++;
                    }
                    new AlertDialog.Builder(this).setTitle(item.getTitle())
                        .setPositiveButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(names, -1, (dialogInterface, which) ->
                            ConfigHelper.deleteSelectedConfig(this, item, names, files, dialogInterface, which))
                        .create()
                        .show();
                }
                break;
            }
            // 加载配置参数
            case R.id.item_load_cfg: {
                boolean t10 = isT10;
                String title = item.getTitle().toString();
                ResultCallback call = new ResultCallback<ArrayList<RemoteControlSettingItem>>() {
                    @Override
                    public void onResult(ArrayList<RemoteControlSettingItem> datas) {
                        if (datas != null) {
                            settings = datas;
                            if (adapter != null) {
                                adapter.datas = datas;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                };
                Collection<File> files = FileUtils.listFiles(new File(ConfigHelper.getConfigPath(t10)),
                    new String[]{"json"}, false);
                if (files.isEmpty()) {
                    Logger.INSTANCE.log(getString(R.string.config_no_found));
                } else {
                    CharSequence[] names = new CharSequence[files.size()];
                    int i = 0;
                    for (File file : files) {
                        names[i] = FilenameUtils.removeExtension(file.getName());
                        i++;
                    }
                    // The chosen name and files are handed to ConfigHelper, which reports back
                    // through call to replace settings.
                    ConfigHelper.showSingleChoiceDialog(this, title, names, (dialogInterface, which) ->
                        ConfigHelper.loadSelectedConfig(files, call, this, names, dialogInterface, which));
                }
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Every action handled in onOptionsItemSelected comes from menu_params.
        menuInflater.inflate(R.menu.menu_params, menu);
        return true;
    }

    /**
     * The read request is h+5 bytes: header, command -94 (one of the read-reply commands), length
     * 2, two data bytes and the checksum. It always returns true.
     */
    public final boolean sendReadCommand() {
        byte[] sData = new byte[header.length + 5];
        System.arraycopy(header, 0, sData, 0, header.length);
        sData[header.length] = -94;
        sData[header.length + 1] = 2;
        sData[header.length + 2] = 82;
        sData[header.length + 3] = 1;
        // The checksum covers the first h+4 bytes and is stored in the final slot.
        sData[header.length + 4] = byteChecksum(sData, 0, sData.length - 1);
        sendData(sData);
        return true;
    }
    // endregion

    /**
     * 异或校验：data[start] 到 data[end - 1]
     */
    private static byte byteChecksum(byte[] data, int start, int end) {
        // Starts from data[start] and XORs up to end-1, so end is exclusive. For example, bytes
        // 0x01, 0x02, 0x04 give 0x07. If end equals start+1, the result is data[start] alone.
        byte sum = data[start];
        for (int i = start + 1; i < end; i++) {
            sum ^= data[i];
        }
        return sum;
    }

    /**
     * 转为十六进制文本，空数组返回 null
     */
    private static String bytesToHex(byte[] data) {
        // An empty array gives null rather than an empty string. A null array would throw here.
        if (data.length == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // b >> 4 sign-extends a negative byte, and & 0xf keeps only the high nibble. Byte -94
            // (0xA2) therefore indexes HexUtils.HEX_DIGITS with 10 and then 2.
            builder.append(HexUtils.HEX_DIGITS[b >> 4 & 0xf]);
            builder.append(HexUtils.HEX_DIGITS[b & 0xf]);
        }
        return builder.toString();
    }

}
