/*
 * Sends a list of queued device-file deletes to the connected device one item per run, reposting
 * itself on the manager's main handler with a short gap until the list is used up. It works with
 * schedulePendingDeletes through three shared values: the manager's delete-queue generation
 * counter, the shared index holder and the manager's pending-task slot. A run stops early once the
 * generation has moved on. The task clears the slot only while the slot still points at this task.
 */
package ble;

import kotlin.Triple;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.util.Log;

import com.nveasy.ble.data.NvEasyBleDevice;

import java.util.ArrayList;

public final class DeleteQueueTask implements Runnable {
    /**
     * Generation counter value taken when this queue was built. A run goes ahead only while the
     * manager's counter still equals it.
     */
    public final long generation;
    /**
     * Shared holder for the position of the next item. It starts at 0 and is advanced before each
     * send, so an item whose send throws is skipped rather than retried in this pass.
     */
    public final Ref.IntRef index;
    public final ArrayList<Triple<Integer, String, Long>> items;
    /**
     * Time the queue was built. Every item's age is measured against this one value, not against
     * the time of each run.
     */
    public final long now;
    public final BleManager bleManager;
    public final String deviceUUID;

    public DeleteQueueTask(long generation, BleManager bleManager, Ref.IntRef index, ArrayList<Triple<Integer, String, Long>> items, String deviceUUID, long now) {
        this.generation = generation;

        this.bleManager = bleManager;
        this.index = index;
        this.items = items;
        this.deviceUUID = deviceUUID;
        this.now = now;
    }

    @Override
    public void run() {
        // A newer queue replaces this one by bumping the counter
        if (this.generation != this.bleManager.getDeleteQueueGeneration().get()) {
            return;
        }
        if (this.index.element >= this.items.size()) {
            if (this.bleManager.getPendingTask() == this) {
                this.bleManager.setPendingTask(null);
            }
            return;
        }
        Triple<Integer, String, Long> item = this.items.get(this.index.element);

        int sn = item.getFirst();
        final String fileName = item.getSecond();
        long queuedAt = item.getThird();

        // Advanced before the connection check, so after an abort the index already points past
        // the item that was not sent.
        index.element++;
        final NvEasyBleDevice currentDevice = bleManager.getCurrentDevice();
        if (currentDevice == null || !Intrinsics.areEqual(currentDevice.getMac(), this.deviceUUID) || !bleManager.getSdk().isConnected(currentDevice)) {
            Log.w("DTingChannel", "📁 [待删除文件][异步] 中止队列 - 设备已断开或非目标 target=" + this.deviceUUID + " current=" + (currentDevice != null ? currentDevice.getMac() : null));
            if (bleManager.getPendingTask() == this) {
                bleManager.setPendingTask(null);
                return;
            }
            return;
        }
        try {
            bleManager.getSdk().deleteRecordFile(currentDevice, sn, fileName);
            // Example: an item queued 8 days before the queue was built is removed from the saved
            // list after this send. An item queued 2 days before stays queued, so a later pass
            // sends the delete again.
            if (this.now - queuedAt >= RecordChannelKt.WEEK_MILLIS) {
                RecordChannelKt.removePendingDelete(bleManager, this.deviceUUID, sn, fileName);
                Log.d("DTingChannel", "📁 [待删除文件][异步] 入队已超 7 天，已通知删除并从本地队列移除 SN:" + sn + " 名称:" + fileName + " mac=" + currentDevice.getMac());
            } else {
                Log.d("DTingChannel", "📁 [待删除文件][异步] 已通知设备删除 SN:" + sn + " 名称:" + fileName + " mac=" + currentDevice.getMac());
            }
        } catch (Exception e) {
            Log.e("DTingChannel", "📁 [待删除文件][异步] 通知删除失败 SN:" + sn + ", 错误:" + e.getLocalizedMessage());
        }

        // Checked again after the send, because schedulePendingDeletes may have bumped the counter
        // while this run was working. A stale task then neither reposts nor touches the slot.
        if (this.generation != this.bleManager.getDeleteQueueGeneration().get()) {
            return;
        }
        if (index.element < this.items.size()) {
            bleManager.getMainHandler().postDelayed(this, RecordChannelKt.POST_DELAY_MS);
        } else if (bleManager.getPendingTask() == this) {
            bleManager.setPendingTask(null);
        }
    }
}
