/*
 * Pairs one drone detection record with its in or out status in a DRONE_DETECTION message, which
 * Msg serializes to JSON.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.DroneDetection;
import ru.ixsatia.uavconfdetpojo.DroneDetectionStatus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Результат обнаружения дронов")
public class DroneDetectionMsg extends Msg {

    @UavDoc("Данные обнаружения")
    DroneDetection data;

    @UavDoc("Статус обнаружения: DRONE_IN / DRONE_OUT")
    DroneDetectionStatus status;

    /**
     * Neither argument is checked; a null field is left out of the JSON because the shared Gson
     * instance is built without serializeNulls.
     */
    public DroneDetectionMsg(DroneDetection data, DroneDetectionStatus status) {
        super(MsgType.DRONE_DETECTION);
        this.data = data;
        this.status = status;
    }

    public DroneDetection getData() {
        return data;
    }

    public void setData(DroneDetection data) {
        this.data = data;
    }

    public DroneDetectionStatus getStatus() {
        return status;
    }

    public void setStatus(DroneDetectionStatus status) {
        this.status = status;
    }
}
