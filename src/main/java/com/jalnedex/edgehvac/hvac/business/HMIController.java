/*
 * Drives a group of panel-type devices from system state, operating mode and scenes. When built
 * with of(), or when a device is added, each device gets a default per-device scene file holding
 * auto-scene parameters for four modes. Power-on writes each device's mode and limits from config.
 * A scene change pushes the processed scene's switch, mode, temperature, wind speed and power-cut
 * values to every device. Property-change events posted on an event bus are written back into the
 * current scene's stored data. The sub-equipment setters spread one on/off state over bound
 * properties, linked devices, a shared equipStat property and a direct property.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.business.scene.SceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import jakarta.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * @Description 人机交互面板
 **/
@Data
@EqualsAndHashCode(callSuper = true)
public class HMIController extends ControllerExtend {
    /**
     * devices
     */
    private Map<String, Device> devices;

    /**
     * config
     */
    private Map<String, String> config;

    /**
     * Builds a controller. devices must be non-null because createBaseSceneConfig and the loop
     * below iterate it; config may be null, which only skips the temperature limits in
     * initDeviceCapacity.
     */
    public static HMIController of(Map<String, Device> devices, Map<String, String> config) {
        HMIController controller = new HMIController();
        controller.setDevices(devices);
        controller.setConfig(config);
        // Must run after setDevices, since it walks the device map to create any missing scene
        // files before the per-device bind and enable handling.
        controller.createBaseSceneConfig();
        devices.values().forEach(device -> {
            controller.handleBindRS(device);
            controller.handleEnable(device);
        });
        return controller;
    }

    /**
     * Explicit override of the parent's accessor so the inherited logic reads this controller's
     * own device map and config.
     */
    @Override
    public Map<String, Device> getDevices() {
        return devices;
    }

    @Override
    public Map<String, String> getConfig() {
        return config;
    }


    @Override
    public void addDevice(Device device) {
        // The parent's addDevice runs first. Then a missing scene file is created, and when the
        // system switch is on, the device gets its mode, switch-on and limits and then the current
        // scene's values, so a device added at runtime matches the running ones.
        super.addDevice(device);
        //创建基础场景数据
        if (!FileUtil.exist(Scene.getScenePath() + device.getDeviceId())) {
            // The scene file path is the scene directory plus the device id; it is only created
            // when absent, so values already saved for the device are kept.
            createBaseSceneConfigWithDevice(device);
        }
        //若系统在运行中，则根据配置信息设置下发该设备
        if (getCurrentSysState().getSystemSwitch()) {
            //初始设备能力
            initDeviceCapacity(device, true);
            //设置设备能力
            updateDeviceCapacity(device);
        }
    }

    @Override
    protected void open(ModeType modeType) {
        // Power-on is ignored for a mode that is not visible. Otherwise each device gets mode and
        // limits with setSwitch false, unlike addDevice, which passes true and also applies the
        // scene.
        if (!checkIsVisible(modeType)) {
            XLog.i("open type not support!");
            return;
        }
        //开机仅初始设备能力
        devices.values().forEach(device -> initDeviceCapacity(device, false));
    }

    /**
     * 初始化设备能力
     */
    private void initDeviceCapacity(Device device, Boolean setSwitch) {
        //获取配置信息 控制设备
        ModeType type = getCurrentModeType();
        // Skipped entirely when the current mode is not visible, so neither mode, switch nor
        // limits are written for that mode.
        if (!checkIsVisible(type)) {
            return;
        }
        XLog.i("set device->" + device.getDeviceId() + " mode type->" + type);
        // The mode is written before the switch and limits. setSwitch is unboxed, so passing a
        // null Boolean throws NullPointerException at the if.
        setMode(device, type);
        if (setSwitch) {
            XLog.i("open device->" + device.getDeviceId() + " switch");
            setSwitch(device, true);
        }
        // A null config skips all limit, offset and humidity writes, but the mode and switch above
        // are still set.
        if (config != null) {
            // Each config value goes through Integer.parseInt, so a missing or non-numeric key
            // throws and aborts the rest. Example: with heTempULim missing, both cooling limits
            // are written, then parsing fails and the heating limits, offset and humidity are
            // skipped. Config keys such as coTempULim map to device properties named
            // coTempSetULim.
            try {
                //设置温度区间
                resetTempInterval(device, "coTempSetULim", Integer.parseInt(config.get("coTempULim")));
                resetTempInterval(device, "coTempSetLLim", Integer.parseInt(config.get("coTempLLim")));
                resetTempInterval(device, "heTempSetULim", Integer.parseInt(config.get("heTempULim")));
                resetTempInterval(device, "heTempSetLLim", Integer.parseInt(config.get("heTempLLim")));
                // The temperature offset and the humidity setpoint below are fixed values, not
                // read from config.
                setTempConOffset(
                        device,
                        0.5
                );
                setDehumi(device,55);
            } catch (Exception e) {
                // One log line covers any failure in the block; it does not tell which limit
                // failed.
                XLog.e("init device capacity failure, exception->", e);
            }
        }
    }

    @Override
    protected void close() {
        //关机
        devices.values().forEach(device -> {
            // Power-off turns off the main switch and the fresh-air, top-supply and drying
            // sub-equipment; the auxiliary-heat setter is not called here.
            setSwitch(device, false);
            setFREquipStat(device,false);
            setTopEquipStat(device,false);
            setDehumiEquipStat(device,false);
        });
    }

    /**
     * 创建基础场景配置数据
     */
    @Override
    public void createBaseSceneConfig() {
        // Returning from the lambda skips only this device, so devices that already have a scene
        // file keep it while the others get defaults.
        devices.values().forEach(device -> {
            if (FileUtil.exist(Scene.getScenePath() + device.getDeviceId())) {
                return;
            }
            createBaseSceneConfigWithDevice(device);
        });
    }

    /**
     * 根据指定设备创建基础场景数据
     */
    private void createBaseSceneConfigWithDevice(Device device) {
        // The try is per device, so a failure while building or storing one device's file is
        // logged and the remaining devices are still handled.
        try {
            SceneData sceneData = new SceneData();
            // The device type string equals getControllerType's value.
            sceneData.setDeviceType("hmi");
            sceneData.setDeviceId(device.getDeviceId());
            //默认制冷
            SceneData.Scene refrigerationScene = createScene(ModeType.REFRIGERATION);
            // Keys are built as the auto scene's name, a dash and the mode's string form.
            // updateDeviceCapacity looks entries up with the same format using the current scene
            // type and mode, so only auto-scene keys for these four modes exist by default.
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.REFRIGERATION.toStr(), refrigerationScene);
            //默认制热
            SceneData.Scene heatingScene = createScene(ModeType.HEATING);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.HEATING.toStr(), heatingScene);
            //默认除湿
            SceneData.Scene dehumidityScene = createScene(ModeType.DEHUMIDITY);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.DEHUMIDITY.toStr(), dehumidityScene);
            //默认通风
            SceneData.Scene ventilateScene = createScene(ModeType.VENTILATE);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.VENTILATE.toStr(), ventilateScene);
            //保存
            new AutoScene().storeDeviceSceneData(device.getDeviceId(), sceneData.toJson(SceneData.class));
        } catch (Exception e) {
            XLog.e("create baseScene config", e);
        }
    }

    /**
     * Every default scene turns the device on, with low wind and deenergy "close". Any mode whose
     * main value equals refrigeration's gets tempSet 20 and all others get 25; the mode parameter
     * stores the main value, not the full mode.
     */
    private SceneData.Scene createScene(ModeType modeType) {
        SceneData.Scene scene = new SceneData.Scene();
        scene.getParams().put("switch", true);
        scene.getParams().put("tempSet", modeType.getMain().equals(ModeType.REFRIGERATION.getMain()) ? 20 : 25);
        scene.getParams().put("windSpeedSet", "lowWind");
        scene.getParams().put("deenergy", "close");
        scene.getParams().put("mode",modeType.getMain());
        return scene;
    }

    @Override
    public void syncRunProperties() {
        // While running, a switch to a mode that is not visible triggers the same power-off as
        // close().
        if (!checkIsVisible(getCurrentModeType())) {
            close();
        }
    }

    @Override
    public void syncStopProperties() {
        // On system stop only the three sub-equipment states are cleared; the main switch is left
        // as it is.
        devices.values().forEach(device -> {
            setFREquipStat(device,false);
            setTopEquipStat(device,false);
            setDehumiEquipStat(device,false);
        });
    }

    @Override
    protected void updateDeviceState(Device device, Boolean state) {
        // Turning on writes only the switch. Turning off also clears the three sub-equipment
        // states, as close() does for a single device. A null state throws on unboxing.
        if (state) {
            setSwitch(device, true);
        } else {
            setSwitch(device, false);
            setFREquipStat(device,false);
            setTopEquipStat(device,false);
            setDehumiEquipStat(device,false);
        }
    }

    /**
     * The scene is stored before the visibility and system-switch checks, so it becomes current
     * even when nothing is pushed to devices now. Later calls such as addDevice and
     * noticeUpdatePropertyValue then use it.
     */
    @Override
    public void changeScene(Scene scene) {
        //设置场景
        setCurrentScene(scene);
        //检查可见性
        if (!checkIsVisible(getCurrentModeType())) {
            return;
        }
        //检查系统运行状态
        if (!getCurrentSysState().getSystemSwitch()) {
            return;
        }
        //获取配置信息 控制设备
        devices.values().forEach(this::updateDeviceCapacity);
    }

    /**
     * 设置场景下设备能力
     */
    private void updateDeviceCapacity(Device device) {
        // The scene's process() turns the device's stored scene text into a SceneData; a null
        // result skips the device without writing anything.
        String deviceSceneData = getCurrentScene().getDeviceSceneData(device.getDeviceId());
        SceneData processSceneData = (SceneData) getCurrentScene().process(device, deviceSceneData);
        if (processSceneData == null) {
            return;
        }
        //开关
        setSwitch(device, (Boolean) processSceneData.getSceneContent()
                .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr())
                .getParams().get("switch"));

        //模式
        device.getProperties().stream().filter(propertyMetadata ->
                propertyMetadata.getId().contains("mode") &&
                        !propertyMetadata.getId().endsWith("Fdbk") &&
                        propertyMetadata.isWritable()
        ).forEach(propertyMetadata -> controlEnumTypeProperty(device, propertyMetadata, (String) processSceneData.getSceneContent()
                .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr())
                .getParams().get("mode")));

        //温度
        setTemp(device, processSceneData.getSceneContent()
                .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr())
                .getParams().get("tempSet"));

        //风速
        setWindSpeed(device, (String) processSceneData.getSceneContent()
                .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr())
                .getParams().get("windSpeedSet"));

        //强制断电
        setDeenergy(device, (String) processSceneData.getSceneContent()
                .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr())
                .getParams().get("deenergy"));
    }

    /**
     * Event-bus subscriber for HashMap events. It only updates the current scene's stored data and
     * writes nothing to the device; changes are ignored while the system switch is off.
     */
    @Subscribe
    public void noticeUpdatePropertyValue(HashMap<String,Object> content) {
        //开机状态检查
        if (!getCurrentSysState().getSystemSwitch()) {
            return;
        }
        try {
            //获取设备id
            String deviceId = (String) content.get("deviceId");
            //检查设备是否存在
            if (devices.get(deviceId) == null) {
                return;
            }
            // Mode-specific keys are folded into the shared tempSet and windSpeedSet entries and
            // applied in this order, so the last non-null one wins. Example: tempSet 22 and
            // heTempSet 24 in the same event leave tempSet at 24.
            if (content.get("tempSet") != null) {
                getCurrentScene().updateSceneData(deviceId, "tempSet", content.get("tempSet"));
            }
            if (content.get("coTempSet") != null) {
                getCurrentScene().updateSceneData(deviceId, "tempSet", content.get("coTempSet"));
            }
            if (content.get("heTempSet") != null) {
                getCurrentScene().updateSceneData(deviceId, "tempSet", content.get("heTempSet"));
            }
            if (content.get("windSpeedSet") != null) {
                getCurrentScene().updateSceneData(deviceId, "windSpeedSet", content.get("windSpeedSet"));
            }
            if (content.get("coWindSpeedSet") != null) {
                getCurrentScene().updateSceneData(deviceId, "windSpeedSet", content.get("coWindSpeedSet"));
            }
            if (content.get("heWindSpeedSet") != null) {
                getCurrentScene().updateSceneData(deviceId, "windSpeedSet", content.get("heWindSpeedSet"));
            }
            if (content.get("switch") != null) {
                getCurrentScene().updateSceneData(deviceId, "switch", content.get("switch"));
            }
            if (content.get("mode") != null) {
                getCurrentScene().updateSceneData(deviceId, "mode", content.get("mode"));
            }
        } catch (Exception e) {
            XLog.e("hmi notice update propertyValue failure, exception->", e);
        }
    }

    /**
     * 设置温度区间
     */
    private void resetTempInterval(Device device, String propId, int value) {
        // Writes a limit only if the device has that property; otherwise it does nothing silently.
        // The log shows the old value next to the new one.
        device.getPropertyMetadataWithId(propId).ifPresent(propertyMetadata -> {
            //重设值
            XLog.i("reset device->" + device.getDeviceId() + " tempInterval, value->" + propertyMetadata.getValue()
                    + " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    /**
     * 设置温度
     */
    public void setTemp(Device device, Object value) {
        // Writes the shared tempSet property and then a mode-specific one, where the device has
        // them.
        device.getPropertyMetadataWithId("tempSet").ifPresent(propertyMetadata -> {
            //重设值
            XLog.i("set device->" + device.getDeviceId() + " temp, value->" + propertyMetadata.getValue()
                    + " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
        // Heating, by main value, selects heTempSet and every other mode selects coTempSet.
        // Example: in refrigeration a value of 20 goes to tempSet and coTempSet.
        String tempSetPropertyId = getCurrentModeType().getMain().equals(ModeType.HEATING.getMain()) ?
                "heTempSet" : "coTempSet";
        device.getPropertyMetadataWithId(tempSetPropertyId).ifPresent(propertyMetadata -> {
            //重设值
            XLog.i("set device->" + device.getDeviceId() + " proId->"+ tempSetPropertyId + ", value->" + propertyMetadata.getValue()
                    + " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    /**
     * 设置湿度
     */
    public void setDehumi(Device device, Object value) {
        // Writes the humidity setpoint when the device exposes humiSet; initDeviceCapacity always
        // passes 55.
        device.getPropertyMetadataWithId("humiSet").ifPresent(propertyMetadata -> {
            //重设值
            XLog.i("set device->" + device.getDeviceId() + " humiSet, value->" + propertyMetadata.getValue()
                    + " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    /**
     * 设置新风子设备状态
     */
    public void setFREquipStat(Device device,@Nonnull Boolean state) {
        // Spreads one on/off state for fresh-air equipment over four targets in turn: bound
        // properties on this device, linked equip devices, the shared equipStat property, and a
        // direct frEquipStat property.
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap expandData = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> relevancy = (ArrayList<LinkedHashMap>)
                    (expandData.get("relevancy") != null ? expandData.get("relevancy") : new ArrayList<>());
            relevancy.forEach(stringObjectMap -> {
                String funcType = stringObjectMap.get("funcType") != null ? stringObjectMap.get("funcType").toString() : "";
                String sPropertyId = stringObjectMap.get("sPropertyId") != null ? stringObjectMap.get("sPropertyId").toString() : "";
                //设置绑定
                if (Objects.equals(funcType, "frEquipStat")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        //检查可写
                        if (!propertyMetadata.isWritable()) {
                            return;
                        }
                        controlBoolTypeProperty(device, propertyMetadata, state);
                    });
                }
            });
        }
        //设置关联设备的子设备
        if (device.getDeviceExpand("deviceLink").isPresent()) {
            // Linked entries must have type "equip" and the matching funcType. The target device
            // is looked up by id in the device map returned by ReallinksEventBus.getDevices(), and
            // an unknown id is skipped.
            ArrayList<LinkedHashMap> devicesLink = (ArrayList<LinkedHashMap>) device.getDeviceExpand("deviceLink").get();
            devicesLink.forEach(stringObjectMap -> {
                //类型
                String type = stringObjectMap.get("type") != null ? stringObjectMap.get("type").toString() : "";
                String funcType = stringObjectMap.get("funcType") != null ? stringObjectMap.get("funcType").toString() : "";
                String relationDeviceId = stringObjectMap.get("deviceId") != null ? stringObjectMap.get("deviceId").toString() : "";
                String sPropertyId = stringObjectMap.get("sPropertyId") != null ? stringObjectMap.get("sPropertyId").toString() : "";
                if (Objects.equals(type, "equip") && Objects.equals(funcType, "frEquipStat")) {
                    //查询设备
                    Device subDevice = ReallinksEventBus.getDevices().get(relationDeviceId);
                    if (subDevice == null) {
                        return;
                    }
                    //设置设备状态
                    subDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        //检查可写
                        if (!propertyMetadata.isWritable()) {
                            return;
                        }
                        //设置数据类型
                        if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
                            controlBoolTypeProperty(subDevice, propertyMetadata, state);
                        } else {
                            controlNumTypeProperty(subDevice, propertyMetadata, state ? 1 : 0);
                        }
                    });
                }
            });
        }

        //添加全局equipStat设置
        device.getPropertyMetadataWithId("equipStat").ifPresent(propertyMetadata -> {
            //检查可写
            if (!propertyMetadata.isWritable()) {
                return;
            }
            //写值
            controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getScaleWriteValue("frEquipStat", state ? 1 : 0));
        });
        //直接设置
        device.getPropertyMetadataWithId("frEquipStat").ifPresent(propertyMetadata -> {
            //防重发
            if (state.equals(propertyMetadata.getValue())) {
                return;
            }
            //检查可写
            if (!propertyMetadata.isWritable()) {
                return;
            }
            //写值
            controlBoolTypeProperty(device, propertyMetadata, state);
        });
    }

    /**
     * 设置顶送子设备状态
     */
    public void setTopEquipStat(Device device,@Nonnull Boolean state) {
        // Same four-step fan-out as setFREquipStat, matching the function name topEquipStat.
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap expandData = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> relevancy = (ArrayList<LinkedHashMap>)
                    (expandData.get("relevancy") != null ? expandData.get("relevancy") : new ArrayList<>());
            relevancy.forEach(stringObjectMap -> {
                String funcType = stringObjectMap.get("funcType") != null ? stringObjectMap.get("funcType").toString() : "";
                String sPropertyId = stringObjectMap.get("sPropertyId") != null ? stringObjectMap.get("sPropertyId").toString() : "";
                //设置绑定
                if (Objects.equals(funcType, "topEquipStat")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        //检查可写
                        if (!propertyMetadata.isWritable()) {
                            return;
                        }
                        controlBoolTypeProperty(device, propertyMetadata, state);
                    });
                }
            });
        }
        //设置关联设备的子设备
        if (device.getDeviceExpand("deviceLink").isPresent()) {
            ArrayList<LinkedHashMap> devicesLink = (ArrayList<LinkedHashMap>) device.getDeviceExpand("deviceLink").get();
            devicesLink.forEach(stringObjectMap -> {
                //类型
                String type = stringObjectMap.get("type") != null ? stringObjectMap.get("type").toString() : "";
                String funcType = stringObjectMap.get("funcType") != null ? stringObjectMap.get("funcType").toString() : "";
                String relationDeviceId = stringObjectMap.get("deviceId") != null ? stringObjectMap.get("deviceId").toString() : "";
                String sPropertyId = stringObjectMap.get("sPropertyId") != null ? stringObjectMap.get("sPropertyId").toString() : "";
                if (Objects.equals(type, "equip") && Objects.equals(funcType, "topEquipStat")) {
                    //查询设备
                    Device subDevice = ReallinksEventBus.getDevices().get(relationDeviceId);
                    if (subDevice == null) {
                        return;
                    }
                    //设置设备状态
                    subDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        //检查可写
                        if (!propertyMetadata.isWritable()) {
                            return;
                        }
                        //设置数据类型
                        if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
                            controlBoolTypeProperty(subDevice, propertyMetadata, state);
                        } else {
                            controlNumTypeProperty(subDevice, propertyMetadata, state ? 1 : 0);
                        }
                    });
                }
            });
        }

        //添加全局equipStat设置
        device.getPropertyMetadataWithId("equipStat").ifPresent(propertyMetadata -> {
            //检查可写
            if (!propertyMetadata.isWritable()) {
                return;
            }
            //写值
            controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getScaleWriteValue("topEquipStat", state ? 1 : 0));
        });
        //直接设置
        device.getPropertyMetadataWithId("topEquipStat").ifPresent(propertyMetadata -> {
            //防重发
            if (state.equals(propertyMetadata.getValue())) {
                return;
            }
            //检查可写
            if (!propertyMetadata.isWritable()) {
                return;
            }
            //写值
            controlBoolTypeProperty(device, propertyMetadata, state);
        });
    }

    /**
     * 设置干燥子设备状态
     */
    public void setDehumiEquipStat(Device device,@Nonnull Boolean state) {
        // Same four-step fan-out, matching deHumiEquipStat, with a capital H unlike this method's
        // name; entries spelled otherwise do not match.
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap expandData = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> relevancy = (ArrayList<LinkedHashMap>)
                    (expandData.get("relevancy") != null ? expandData.get("relevancy") : new ArrayList<>());
            relevancy.forEach(stringObjectMap -> {
                String funcType = stringObjectMap.get("funcType") != null ? stringObjectMap.get("funcType").toString() : "";
                String sPropertyId = stringObjectMap.get("sPropertyId") != null ? stringObjectMap.get("sPropertyId").toString() : "";
                //设置绑定
                if (Objects.equals(funcType, "deHumiEquipStat")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        //检查可写
                        if (!propertyMetadata.isWritable()) {
                            return;
                        }
                        controlBoolTypeProperty(device, propertyMetadata, state);
                    });
                }
            });
        }
        //设置关联设备的子设备
        if (device.getDeviceExpand("deviceLink").isPresent()) {
            ArrayList<LinkedHashMap> devicesLink = (ArrayList<LinkedHashMap>) device.getDeviceExpand("deviceLink").get();
            devicesLink.forEach(stringObjectMap -> {
                //类型
                String type = stringObjectMap.get("type") != null ? stringObjectMap.get("type").toString() : "";
                String funcType = stringObjectMap.get("funcType") != null ? stringObjectMap.get("funcType").toString() : "";
                String relationDeviceId = stringObjectMap.get("deviceId") != null ? stringObjectMap.get("deviceId").toString() : "";
                String sPropertyId = stringObjectMap.get("sPropertyId") != null ? stringObjectMap.get("sPropertyId").toString() : "";
                if (Objects.equals(type, "equip") && Objects.equals(funcType, "deHumiEquipStat")) {
                    //查询设备
                    Device subDevice = ReallinksEventBus.getDevices().get(relationDeviceId);
                    if (subDevice == null) {
                        return;
                    }
                    //设置设备状态
                    subDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        //检查可写
                        if (!propertyMetadata.isWritable()) {
                            return;
                        }
                        //设置数据类型
                        if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
                            controlBoolTypeProperty(subDevice, propertyMetadata, state);
                        } else {
                            controlNumTypeProperty(subDevice, propertyMetadata, state ? 1 : 0);
                        }
                    });
                }
            });
        }

        //添加全局equipStat设置
        device.getPropertyMetadataWithId("equipStat").ifPresent(propertyMetadata -> {
            //检查可写
            if (!propertyMetadata.isWritable()) {
                return;
            }
            //写值
            controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getScaleWriteValue("deHumiEquipStat", state ? 1 : 0));
        });
        //直接设置
        device.getPropertyMetadataWithId("deHumiEquipStat").ifPresent(propertyMetadata -> {
            //防重发
            if (state.equals(propertyMetadata.getValue())) {
                return;
            }
            //检查可写
            if (!propertyMetadata.isWritable()) {
                return;
            }
            //写值
            controlBoolTypeProperty(device, propertyMetadata, state);
        });
    }

    /**
     * 设置辅热子设备状态
     */
    public void setAuxiliaryHotEquipStat(Device device,@Nonnull Boolean state) {
        // Same four-step fan-out, matching auxiliaryHot for bound, linked, equipStat and direct
        // properties.
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap expandData = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> relevancy = (ArrayList<LinkedHashMap>)
                    (expandData.get("relevancy") != null ? expandData.get("relevancy") : new ArrayList<>());
            relevancy.forEach(stringObjectMap -> {
                String funcType = stringObjectMap.get("funcType") != null ? stringObjectMap.get("funcType").toString() : "";
                String sPropertyId = stringObjectMap.get("sPropertyId") != null ? stringObjectMap.get("sPropertyId").toString() : "";
                //设置绑定
                if (Objects.equals(funcType, "auxiliaryHot")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        //检查可写
                        if (!propertyMetadata.isWritable()) {
                            return;
                        }
                        controlBoolTypeProperty(device, propertyMetadata, state);
                    });
                }
            });
        }
        //设置关联设备的子设备
        if (device.getDeviceExpand("deviceLink").isPresent()) {
            ArrayList<LinkedHashMap> devicesLink = (ArrayList<LinkedHashMap>) device.getDeviceExpand("deviceLink").get();
            devicesLink.forEach(stringObjectMap -> {
                //类型
                String type = stringObjectMap.get("type") != null ? stringObjectMap.get("type").toString() : "";
                String funcType = stringObjectMap.get("funcType") != null ? stringObjectMap.get("funcType").toString() : "";
                String relationDeviceId = stringObjectMap.get("deviceId") != null ? stringObjectMap.get("deviceId").toString() : "";
                String sPropertyId = stringObjectMap.get("sPropertyId") != null ? stringObjectMap.get("sPropertyId").toString() : "";
                if (Objects.equals(type, "equip") && Objects.equals(funcType, "auxiliaryHot")) {
                    //查询设备
                    Device subDevice = ReallinksEventBus.getDevices().get(relationDeviceId);
                    if (subDevice == null) {
                        return;
                    }
                    //设置设备状态
                    subDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        //检查可写
                        if (!propertyMetadata.isWritable()) {
                            return;
                        }
                        //设置数据类型
                        if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
                            controlBoolTypeProperty(subDevice, propertyMetadata, state);
                        } else {
                            controlNumTypeProperty(subDevice, propertyMetadata, state ? 1 : 0);
                        }
                    });
                }
            });
        }

        //添加全局equipStat设置
        device.getPropertyMetadataWithId("equipStat").ifPresent(propertyMetadata -> {
            //检查可写
            if (!propertyMetadata.isWritable()) {
                return;
            }
            //写值
            controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getScaleWriteValue("auxiliaryHot", state ? 1 : 0));
        });
        //直接设置
        device.getPropertyMetadataWithId("auxiliaryHot").ifPresent(propertyMetadata -> {
            //防重发
            if (state.equals(propertyMetadata.getValue())) {
                return;
            }
            //检查可写
            if (!propertyMetadata.isWritable()) {
                return;
            }
            //写值
            controlBoolTypeProperty(device, propertyMetadata, state);
        });

    }

    /**
     * 设置风速
     */
    public void setWindSpeed(Device device, String key) {
        // Writes the wind-speed key to the shared windSpeedSet property and to a mode-specific
        // one. Heating, by main value, picks heWindSpeedSet and every other mode picks
        // coWindSpeedSet.
        device.getPropertyMetadataWithId("windSpeedSet").ifPresent(propertyMetadata -> {
            //写值
            XLog.i("set device->" + device.getDeviceId() + " windSpeedSet , key->" + key);
            controlEnumTypeProperty(device, propertyMetadata, key);
        });
        String windSpeedSetPropertyId = getCurrentModeType().getMain().equals(ModeType.HEATING.getMain()) ?
                "heWindSpeedSet" : "coWindSpeedSet";
        device.getPropertyMetadataWithId(windSpeedSetPropertyId).ifPresent(propertyMetadata -> {
            //写值
            XLog.i("set device->" + device.getDeviceId() + " " + windSpeedSetPropertyId +" , key->" + key);
            controlEnumTypeProperty(device, propertyMetadata, key);
        });
    }

    /**
     * 设置断电
     */
    public void setDeenergy(Device device, String key) {
        // Writes the power-cut enum key when the device has deenergy; default scenes store
        // "close".
        device.getPropertyMetadataWithId("deenergy").ifPresent(propertyMetadata -> {
            //写值
            XLog.i("set device->" + device.getDeviceId() + " deenergy, key->" + key);
            controlEnumTypeProperty(device, propertyMetadata, key);
        });
    }

    /**
     * 设置温度补偿
     */
    public void setTempConOffset(Device device, Object value) {
        // Writes the temperature offset when the device exposes tempConOffset; initDeviceCapacity
        // always passes 0.5.
        device.getPropertyMetadataWithId("tempConOffset").ifPresent(propertyMetadata -> {
            //重设值
            XLog.i("set device->" + device.getDeviceId() + " tempConOffset, value->" + propertyMetadata.getValue()
                    + " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    @Override
    protected String getControllerType() {
        // Same string as the deviceType stored in each default scene file.
        return "hmi";
    }
}
