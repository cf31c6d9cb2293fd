/*
 * Part of the device stand-ins: Robolectric's BluetoothGatt, with the mesh device at the other
 * end. Writes reach the device; reads are answered by it. Listed in robolectric.properties.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class LampGattShadow extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        byte[] value = c.getValue();
        boolean ok = super.writeCharacteristic(c);
        if (ok && LampMesh.current() != null) {
            LampMesh.current().written(gatt, c, value);
        }
        return ok;
    }

    /**
     * Returns true whenever the current mesh holds a link for this gatt, and the answer comes
     * later on the main looper; unlike Android, this stub never checks that the characteristic has
     * the read property.
     */
    @Override
    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        LampMesh mesh = LampMesh.current();
        return mesh != null && mesh.read(gatt, c);
    }

    @Override
    @Implementation
    protected void disconnect() {
        super.disconnect();
        if (LampMesh.current() != null) {
            LampMesh.current().disconnected(gatt);
        }
    }
}
