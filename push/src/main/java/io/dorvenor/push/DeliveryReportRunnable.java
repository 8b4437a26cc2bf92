/*
 * Holds a device id and notification id until a delayed post runs it, then starts a
 * SendDeliveryReportTask with both as strings for the delivery report request.
 */
package io.dorvenor.push;

class DeliveryReportRunnable implements Runnable {
    final GCMListenerService service;
    final String deviceId;
    final int notificationId;

    DeliveryReportRunnable(GCMListenerService service, String deviceId, int notificationId) {
        this.service = service;
        this.deviceId = deviceId;
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        new SendDeliveryReportTask(service).execute(new String[]{deviceId, String.valueOf(notificationId)});
    }
}
