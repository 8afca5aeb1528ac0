/*
 * Promotes the pet service to a foreground service with notification id 1001 and the microphone
 * foreground-service type.
 */
package unnamed;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.melrotec.pet.PetService;

public abstract class ForegroundHelper {
    public static void startForeground(PetService service, Notification notification) {
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
