/*
 * Drives fresh-air devices by turning their switches, valves, fan speeds, humidity functions and
 * target temperatures on or off as the system mode, power state and scene change. The of factory
 * stores the device map and a config map of JSON strings keyed by mode, writes default per-device
 * scene data from that config, and then calls handleBindRS and handleEnable on each device. open,
 * initDeviceCapacity and syncRunProperties push run-time targets, while close, syncStopProperties
 * and updateDeviceState switch things off. changeScene and addDevice apply stored scene values
 * through updateDeviceCapacity, and noticeUpdatePropertyValue, an event-bus subscriber, writes
 * reported values back into the current scene's data. Every write goes through the inherited
 * control*TypeProperty helpers, and several setters also reach other devices listed in a device's
 * deviceLink expand data.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.business.scene.SceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class FreshAirController extends ControllerExtend {

    /**
     * Keyed by device id, since getSwitchState looks a device up with the id it is given; every
     * loop in this class walks the map's values.
     */
    private Map<String, Device> devices;
    /**
     * Each value used here is JSON text parsed with Jackson. Entries such as suAirFanSp, suAirTemp
     * and suAirDewP are objects keyed by ModeType.toStr(), so one entry holds a value per mode.
     */
    private Map<String, String> config;
    private boolean fOSwitch = true;

    /**
     * The order matters: devices and config must be set before createBaseSceneConfig, which reads
     * both, and scene defaults are written before the per-device handlers run. A null devices map
     * fails inside createBaseSceneConfig.
     */
    public static FreshAirController of(Map<String, Device> devices, Map<String, String> config) {
        FreshAirController controller = new FreshAirController();
        controller.setDevices(devices);
        controller.setConfig(config);
        controller.createBaseSceneConfig();
        devices.values().forEach(device -> {
            controller.handleBindRS(device);
            controller.handleEnable(device);
        });
        return controller;
    }

    /**
     * Lombok does not generate a getter that is already written by hand, so these explicit
     * overrides are what ControllerExtend's callers receive.
     */
    @Override
    public Map<String, Device> getDevices() {
        return devices;
    }

    @Override
    public Map<String, String> getConfig() {
        return config;
    }

    // 获取设备最新的开关状态
    public Optional<Object> getSwitchState(String did){
        // When a device has both switchFdbk and switch, switchFdbk is used. The result is empty
        // for an unknown id or for a device that has neither property.
        if (devices.get(did) == null){
            return Optional.empty();
        }
        boolean hasSwitchFdbk = devices.get(did).getPropertyMetadataWithId("switchFdbk").isPresent();
        boolean hasSwitch = devices.get(did).getPropertyMetadataWithId("switch").isPresent();
        if (hasSwitchFdbk){
            return Optional.of(devices.get(did).getPropertyMetadataWithId("switchFdbk").get().getValue());
        }else if (hasSwitch){
            return Optional.of(devices.get(did).getPropertyMetadataWithId("switch").get().getValue());
        }else {
            return Optional.empty();
        }
    }

    @Override
    public void addDevice(Device device){
        super.addDevice(device);
        // Scene defaults for a device without a scene file are created first so
        // updateDeviceCapacity can read them. Targets are pushed only while the system switch is
        // on.
        if (!FileUtil.exist(Scene.getScenePath() + device.getDeviceId())) {
            createBaseSceneConfigWithDevice(device);
        }
        if (getCurrentSysState().getSystemSwitch()){
            // initDeviceCapacity first sets the fan speed from the system state.
            // updateDeviceCapacity then overwrites the fan speed, valves and targets with the
            // current scene's values, so the scene wins.
            initDeviceCapacity(device);
            updateDeviceCapacity(device);
        }
    }

    @Override
    protected void open(ModeType type){
        // An invisible mode leaves every device untouched, and fOSwitch is not changed either.
        if (!checkIsVisible(type)){
            XLog.i("open type not support!");
            return;
        }
        fOSwitch = true;
        devices.values().forEach(device -> initDeviceCapacity(device));
    }

    /**
     * The mode is set only when one of the device's mode enums offers it, so an unsupported key is
     * never sent. The switches and both fan speeds are sent in every visible mode.
     */
    private void initDeviceCapacity(Device device){
        ModeType modeType = getCurrentModeType();
        boolean isSupport = checkIsSupportMode(modeType,device);
        if (!checkIsVisible(modeType)){
            return;
        }
        if (isSupport){
            XLog.i( "set device->" + device.getDeviceId() + " mode type->" + modeType);
            this.setMode(device, modeType);
        }
        XLog.i( "open device->" + device.getDeviceId() + " switch");
        setSwitch(device, true);
        setOtherSwitch(device, true);
        setExFanSwitch(device, true);
        setSuAirFanSp(device, getCurrentSysState().getFanSpeed());
        setExAirFanSp(device, getCurrentSysState().getFanSpeed());
        // Dew-point targets come only from config, and VENTILATE skips them. For example, if
        // suAirDewP's member under modeType.toStr() is 14, the supply dew point is set to 14. A
        // missing config entry or member throws, the catch logs it, and the return-air target is
        // skipped too because it comes later in the same try.
        if (config != null) {
            if (modeType.equal(ModeType.VENTILATE)){
                return;
            }
            try{
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode rootNode = objectMapper.readTree(config.get("suAirDewP"));
                JsonNode secondTargetValues = rootNode.get(modeType.toStr());
                int suAirDewPVal = secondTargetValues.asInt();
                setSuAirTarDewP(device, suAirDewPVal);

                rootNode = objectMapper.readTree(config.get("reAirDewP"));
                secondTargetValues = rootNode.get(modeType.toStr());
                int reAirDewPVal = secondTargetValues.asInt();

                setReAirTarDewP(device, reAirDewPVal);
            }catch (Exception e){
                XLog.e( "init device capacity failure, exception->",e);
            }
        }
    }

    @Override
    protected void close(){
        devices.values().forEach(device -> {
            setSwitch(device, false);
            setOtherSwitch(device, false);
            setExFanSwitch(device, false);
            setReAirValStat(device, false);
            setFrAirValStat(device, false);
            setSuAirDhSetRate(device, false);
            setSuAirRhSwitch(device, false);
            setSuAirAhSwitch(device, false);
            setSuAirDhSwitch(device, false);
            // After the switches and valves, the enum key close is sent to every writable property
            // whose id contains mode, except ids ending in Fdbk.
            device.getProperties().stream().filter(propertyMetadata ->
                    propertyMetadata.getId().contains("mode") &&
                    !propertyMetadata.getId().endsWith("Fdbk") &&
                    propertyMetadata.isWritable()
            ).forEach(propertyMetadata -> controlEnumTypeProperty(device, propertyMetadata, "close"));
        });
    }

    @Override
    public void createBaseSceneConfig(){
        devices.values().forEach(device -> {
            // A device that already has a scene file keeps it, so values saved through
            // noticeUpdatePropertyValue are not replaced by defaults. addDevice makes the same
            // check.
            boolean exist = FileUtil.exist(Scene.getScenePath() + device.getDeviceId());
            if (exist) {
                return;
            }
            createBaseSceneConfigWithDevice(device);
        });
    }

    /**
     * Builds one SceneData holding four AUTO scenes, each keyed "<AUTO name>-<mode string>". These
     * are the keys updateDeviceCapacity looks up when the current scene type is AUTO.
     */
    private void createBaseSceneConfigWithDevice(Device device){
        try {
            SceneData sceneData = new SceneData();
            sceneData.setDeviceType("freshair");
            sceneData.setDeviceId(device.getDeviceId());

            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode fanSpJsonNode = objectMapper.readTree(config.get("suAirFanSp"));
            // A device that has suAirTarTempAlone takes its supply temperatures from the
            // suAirTempAlone entry instead of suAirTemp. The fan-speed, humidity and
            // return-temperature entries are the same for all devices.
            String suAirTempKey = "suAirTemp";
            if (device.getPropertyMetadataWithId("suAirTarTempAlone").isPresent()){
                suAirTempKey = "suAirTempAlone";
            }
            JsonNode suAirTempJsonNode = objectMapper.readTree(config.get(suAirTempKey));
            JsonNode humiJsonNode = objectMapper.readTree(config.get("suAirHumiAlone"));
            JsonNode reAirJsonNode = objectMapper.readTree(config.get("reAirTemp"));
            SceneData.Scene highTempScene;

            String highTempFanSp = fanSpJsonNode.get(ModeType.REFRIGERATION.toStr()).asText();
            int highTemp = suAirTempJsonNode.get(ModeType.REFRIGERATION.toStr()).asInt();
            int highHumi = humiJsonNode.get(ModeType.REFRIGERATION.toStr()).asInt();
            int highReAirTemp = reAirJsonNode.get(ModeType.REFRIGERATION.toStr()).asInt();
            highTempScene = createScene(highTempFanSp, highTemp, highHumi, highReAirTemp);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.REFRIGERATION.toStr(), highTempScene);

            SceneData.Scene hotAirScene;
            String hotAirFanSpStr = fanSpJsonNode.get(ModeType.HEATING.toStr()).asText();
            int hotAirTemp = suAirTempJsonNode.get(ModeType.HEATING.toStr()).asInt();
            int hotAirHumi = humiJsonNode.get(ModeType.HEATING.toStr()).asInt();
            int hotAirReTemp = reAirJsonNode.get(ModeType.HEATING.toStr()).asInt();
            hotAirScene = createScene(hotAirFanSpStr, hotAirTemp, hotAirHumi, hotAirReTemp);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.HEATING.toStr(), hotAirScene);

            SceneData.Scene humiAirScene;
            String humiAirFanSpStr = fanSpJsonNode.get(ModeType.DEHUMIDITY.toStr()).asText();
            int humiAirTemp = suAirTempJsonNode.get(ModeType.DEHUMIDITY.toStr()).asInt();
            int humiAirHumi = humiJsonNode.get(ModeType.DEHUMIDITY.toStr()).asInt();
            int humiAirReTemp = reAirJsonNode.get(ModeType.DEHUMIDITY.toStr()).asInt();
            humiAirScene = createScene(humiAirFanSpStr, humiAirTemp, humiAirHumi, humiAirReTemp);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.DEHUMIDITY.toStr(), humiAirScene);

            // VENTILATE has no config column of its own here. Its scene reuses the REFRIGERATION
            // fan speed, temperatures and humidity but is stored under the VENTILATE key.
            SceneData.Scene normalAirScene;
            String normalAirFanSpStr = fanSpJsonNode.get(ModeType.REFRIGERATION.toStr()).asText();
            int normalAirHumi = humiJsonNode.get(ModeType.REFRIGERATION.toStr()).asInt();
            int normalAirTemp = suAirTempJsonNode.get(ModeType.REFRIGERATION.toStr()).asInt();
            int normalAirReTemp = reAirJsonNode.get(ModeType.REFRIGERATION.toStr()).asInt();
            normalAirScene = createScene(normalAirFanSpStr, normalAirTemp, normalAirHumi, normalAirReTemp);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.VENTILATE.toStr(), normalAirScene);
            AutoScene currentScene = new AutoScene();
            currentScene.storeDeviceSceneData(device.getDeviceId(), sceneData.toJson(SceneData.class));
        }catch (Exception e){
            XLog.e("create baseScene config", e);
        }
    }

    /**
     * Only the fan speed and the three targets vary by mode. Every default scene opens the
     * fresh-air valve, closes the return-air valve and sets deenergy and denoise to close. The
     * param keys must match the ones read in updateDeviceCapacity and written by
     * noticeUpdatePropertyValue.
     */
    private SceneData.Scene createScene(String fansp, Object temp, Object hum, Object reTemp){
        SceneData.Scene scene = new SceneData.Scene();
        scene.getParams().put("suAirSetFanSp", fansp);
        scene.getParams().put("frAirValStat", true);
        scene.getParams().put("reAirValStat", false);
        scene.getParams().put("deenergy", "close");
        scene.getParams().put("denoise", "close");
        scene.getParams().put("suAirTarTemp", temp);
        scene.getParams().put("suAirTarHumiAlone", hum);
        scene.getParams().put("reAirTarTemp", reTemp);
        return scene;
    }

    @Override
    public void syncRunProperties() {
        // An invisible mode shuts down every device through close instead of syncing them.
        if (!checkIsVisible(getCurrentModeType())){
            close();
            return;
        }
        devices.values().forEach(device -> {
            // Expects each device's enable expand data to be a map from mode string to Boolean; a
            // missing map or a missing entry for the current mode throws here. A device disabled
            // for the current mode gets the same shutdown as in close, except for the
            // mode-property reset, and is then skipped.
            if (!(Boolean) ((Map) device.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr())){
                setSwitch(device,false);
                setOtherSwitch(device, false);
                setExFanSwitch(device, false);
                setReAirValStat(device, false);
                setFrAirValStat(device, false);
                setSuAirDhSetRate(device, false);
                setSuAirRhSwitch(device, false);
                setSuAirAhSwitch(device, false);
                setSuAirDhSwitch(device, false);
                return;
            }

            // Each of the four targets is resent only when getSValue is non-null and differs from
            // getValue. For example, an sValue of 22 against a value of 24 sends 22 again, while
            // 22 against 22 sends nothing.
            device.getPropertyMetadataWithId("suAirTarTemp").filter(propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue())).ifPresent(propertyMetadata -> {
                XLog.i( "sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
            });

            device.getPropertyMetadataWithId("suAirTarDewP").filter(propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue())).ifPresent(propertyMetadata -> {
                XLog.i( "sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
            });
            device.getPropertyMetadataWithId("reAirTarTemp").filter(propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue())).ifPresent(propertyMetadata -> {
                XLog.i( "sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
            });
            device.getPropertyMetadataWithId("reAirTarDewP").filter(propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue())).ifPresent(propertyMetadata -> {
                XLog.i( "sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
            });

            // Unlike the targets, the switches and both fan speeds are sent on every sync, and
            // both fans take the system fan speed.
            setSwitch(device, true);
            setOtherSwitch(device, true);
            setExFanSwitch(device, true);
            setSuAirFanSp(device, getCurrentSysState().getFanSpeed());
            setExAirFanSp(device, getCurrentSysState().getFanSpeed());
        });
    }

    @Override
    public void syncStopProperties() {
        // This is a softer stop than close: the main switch, the exFanSwitch outputs and both
        // valves keep their state. mdSwitch, humiCSwitch, the humidity functions and every
        // writable non-Fdbk mode property are turned off.
        devices.values().forEach(device -> {
            setOtherSwitch(device, false);
            setSuAirDhSetRate(device, false);
            setSuAirRhSwitch(device, false);
            setSuAirAhSwitch(device, false);
            setSuAirDhSwitch(device, false);
            device.getProperties().stream().filter(propertyMetadata ->
                    propertyMetadata.getId().contains("mode") &&
                            !propertyMetadata.getId().endsWith("Fdbk") &&
                            propertyMetadata.isWritable()
            ).forEach(propertyMetadata -> controlEnumTypeProperty(device, propertyMetadata, "close"));
        });
    }

    @Override
    protected void updateDeviceState(Device device,Boolean state){
        // Turning on touches only the three switch groups and leaves the valves and humidity
        // functions as they are. Turning off also closes both valves and all humidity functions. A
        // null state throws on unboxing.
        if (state){
            setSwitch(device,true);
            setOtherSwitch(device,true);
            setExFanSwitch(device,true);
        }else {
            setSwitch(device,false);
            setOtherSwitch(device,false);
            setExFanSwitch(device,false);
            setReAirValStat(device, false);
            setFrAirValStat(device, false);
            setSuAirDhSetRate(device, false);
            setSuAirRhSwitch(device, false);
            setSuAirAhSwitch(device, false);
            setSuAirDhSwitch(device, false);
        }
    }

    @Override
    public void changeScene(Scene scene) {
        // The scene is stored before either guard. updateDeviceCapacity, for example from a later
        // addDevice, therefore uses it even when nothing is pushed now.
        setCurrentScene(scene);
        if (!checkIsVisible(getCurrentModeType())){
            return;
        }
        if (!getCurrentSysState().getSystemSwitch()){
            return;
        }
        devices.values().forEach(device -> updateDeviceCapacity(device));
    }

    private void updateDeviceCapacity(Device device) {
        // If process returns null, the device is left untouched. Otherwise each value comes from
        // the entry keyed "<scene type name>-<current mode string>"; for example, the AUTO scene
        // in HEATING mode reads the entry createBaseSceneConfigWithDevice stored under that pair.
        // A missing entry throws, and the casts need suAirSetFanSp to be a String and both valve
        // params to be Booleans.
        String deviceSceneData = getCurrentScene().getDeviceSceneData(device.getDeviceId());
        SceneData sceneData = (SceneData) getCurrentScene().process(device, deviceSceneData);
        if (sceneData == null) {
            return;
        }
        setSuAirFanSp(device, (String) sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("suAirSetFanSp"));
        setFrAirValStat(device, (Boolean) sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("frAirValStat"));
        setReAirValStat(device, (Boolean) sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("reAirValStat"));
        setSuAirTarTemp(device, sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("suAirTarTemp"));
        setReAirTarTemp(device, sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("reAirTarTemp"));
        setSuAirTarHumi(device, sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("suAirTarHumiAlone"));
    }

    @Subscribe
    public void noticeUpdatePropertyValue(HashMap<String, Object> content){
        // Guava's EventBus delivers the posted map here. Nothing is recorded while the system
        // switch is off, and only entries with non-null values are copied into the current scene's
        // data for the device named by deviceId.
        if (!getCurrentSysState().getSystemSwitch()){
            return;
        }
        try{
            String deviceId = (String) content.get("deviceId");
            if (content.get("suAirSetFanSp") != null){
                getCurrentScene().updateSceneData(deviceId, "suAirSetFanSp", content.get("suAirSetFanSp"));
            }
            if (content.get("frAirValStat") != null){
                getCurrentScene().updateSceneData(deviceId, "frAirValStat", content.get("frAirValStat"));
            }
            if (content.get("reAirValStat") != null){
                getCurrentScene().updateSceneData(deviceId, "reAirValStat", content.get("reAirValStat"));
            }
            if (content.get("suAirTarTemp") != null){
                getCurrentScene().updateSceneData(deviceId, "suAirTarTemp", content.get("suAirTarTemp"));
            }
            // The stand-alone temperature is stored under suAirTarTemp, the same key createScene
            // uses, so both property variants share one scene value.
            if (content.get("suAirTarTempAlone") != null){
                getCurrentScene().updateSceneData(deviceId, "suAirTarTemp", content.get("suAirTarTempAlone"));
            }
            if (content.get("suAirTarHumiAlone") != null){
                getCurrentScene().updateSceneData(deviceId, "suAirTarHumiAlone", content.get("suAirTarHumiAlone"));
            }
            if (content.get("reAirTarTemp") != null){
                getCurrentScene().updateSceneData(deviceId, "reAirTarTemp", content.get("reAirTarTemp"));
            }

            // Mode-specific temperatures count only in their own mode, and because they are
            // written after the plain ones they win. For example, in REFRIGERATION a map holding
            // suAirTarTemp 24 and suAirTarTempRGT 22 leaves 22 in the scene.
            if (content.get("suAirTarTempRGT") != null && Objects.equals(getCurrentModeType().toStr(), ModeType.REFRIGERATION.toStr())){
                getCurrentScene().updateSceneData(deviceId, "suAirTarTemp", content.get("suAirTarTempRGT"));
            }
            if (content.get("suAirTarTempHeat") != null && Objects.equals(getCurrentModeType().toStr(), ModeType.HEATING.toStr())){
                getCurrentScene().updateSceneData(deviceId, "suAirTarTemp", content.get("suAirTarTempHeat"));
            }
            if (content.get("suAirTarTempDehumi") != null && Objects.equals(getCurrentModeType().toStr(), ModeType.DEHUMIDITY.toStr())){
                getCurrentScene().updateSceneData(deviceId, "suAirTarTemp", content.get("suAirTarTempDehumi"));
            }
        }catch (Exception e){
            // Any failure, such as a deviceId that is not a String, is logged and the remaining
            // keys are skipped.
            XLog.e("freshAir notice update propertyValue failure, exception->",e);
        }
    }

    private boolean checkIsSupportMode(ModeType modeType, Device device) {
        // Checks every property whose id contains mode, feedback ones included, and returns true
        // if any enum element key contains the mode's string. The AtomicBoolean is needed because
        // a lambda cannot assign a local variable. Non-enum properties are ignored, and a null
        // mode string throws from requireNonNull.
        AtomicBoolean ret = new AtomicBoolean(false);
        device.getProperties().stream().filter(propertyMetadata -> propertyMetadata.getId().contains("mode")).forEach(property -> {
            if (!(property.getMetaDataType() instanceof EnumType)) {
                return;
            }
            EnumType enumType = (EnumType) property.getMetaDataType();
            enumType.getElements().stream().filter(element -> element.getKey().contains(Objects.requireNonNull(modeType.toStr()))).findFirst()
                    .ifPresent(enumValueMetadata -> ret.set(true));
        });
        return ret.get();
    }

    public void setSuAirDhSetRate(Device device, Boolean state){
        // Like the other humidity setters, this writes only when the state differs from the
        // current value, so repeated stop calls send nothing. A null state throws.
        device.getPropertyMetadataWithId("suAirDhSetRate").ifPresent(propertyMetadata -> {
            if (state.equals(propertyMetadata.getValue())) {
                return;
            }
            XLog.i( "set device->" + device.getDeviceId() + " suAirDhSetRate, key->" + state);
            controlBoolTypeProperty(device, propertyMetadata, state);
        });
    }

    /**
     *  新风相对湿度切换
     */
    public void setSuAirRhSwitch(Device device, Boolean state){
        device.getPropertyMetadataWithId("suAirRhSwitch").ifPresent(propertyMetadata -> {
            if (state.equals(propertyMetadata.getValue())) {
                return;
            }
            XLog.i( "set device->" + device.getDeviceId() + " suAirRhSwitch, key->" + state);
            controlBoolTypeProperty(device, propertyMetadata, state);
        });
    }

    /**
     *  新风加湿
     */
    public void setSuAirAhSwitch(Device device, Boolean state){
        // Three local properties may carry this function, and each is changed only if its value
        // differs. humiCSwitch is shared with setSuAirDhSwitch, so turning either function off
        // clears it for both.
        device.getPropertyMetadataWithId("suAirAhEnable").ifPresent(propertyMetadata -> {
            if (state.equals(propertyMetadata.getValue())) {
                return;
            }
            XLog.i( "set device->" + device.getDeviceId() + " suAirAhEnable, key->" + state);
            controlBoolTypeProperty(device, propertyMetadata, state);
        });

        device.getPropertyMetadataWithId("suAirAhSwitch").ifPresent(propertyMetadata -> {
            if (state.equals(propertyMetadata.getValue())) {
                return;
            }
            XLog.i( "set device->" + device.getDeviceId() + " suAirAhSwitch, key->" + state);
            controlBoolTypeProperty(device, propertyMetadata, state);
        });

        device.getPropertyMetadataWithId("humiCSwitch").ifPresent(propertyMetadata -> {
            if (state.equals(propertyMetadata.getValue())) {
                return;
            }
            XLog.i( "set device->" + device.getDeviceId() + " humiCSwitch, key->" + state);
            controlBoolTypeProperty(device, propertyMetadata, state);
        });
        if (state) {
            // The mode is chosen only when switching on, and this write is sent even if humiCMode
            // already holds it. Switching off leaves humiCMode as it was.
            device.getPropertyMetadataWithId("humiCMode").ifPresent(propertyMetadata -> {
                controlEnumTypeProperty(device, propertyMetadata, "suAirAhSwitch");
            });
        }

        // An entry must have type equip and funcType suAirAhSwitch; missing fields become empty
        // strings and so never match. The linked device is looked up in ReallinksEventBus's device
        // map and skipped if absent. A writable target gets the state as a Boolean, or as 1 or 0
        // for any other type.
        if (device.getDeviceExpand("deviceLink").isPresent()) {
            ArrayList<LinkedHashMap> deviceLink = (ArrayList<LinkedHashMap>) device.getDeviceExpand("deviceLink").get();
            for (LinkedHashMap linkedHashMap : deviceLink) {
                String type = linkedHashMap.get("type") != null ? linkedHashMap.get("type").toString() : "";
                String funcType = linkedHashMap.get("funcType") != null ? linkedHashMap.get("funcType").toString() : "";
                String deviceId = linkedHashMap.get("deviceId") != null ? linkedHashMap.get("deviceId").toString() : "";
                String sPropertyId = linkedHashMap.get("sPropertyId") != null ? linkedHashMap.get("sPropertyId").toString() : "";
                if (Objects.equals(type, "equip") && Objects.equals(funcType, "suAirAhSwitch")) {
                    Device linkDevice = ReallinksEventBus.getDevices().get(deviceId);
                    if (linkDevice != null) {
                        linkDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(prop ->{
                            if (!prop.isWritable()) {
                                return;
                            }
                            if (prop.getMetaDataType() instanceof BooleanType) {
                                controlBoolTypeProperty(linkDevice, prop, state);
                            }else{
                                controlNumTypeProperty(linkDevice, prop, state ? 1 : 0);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     *  新风除湿
     */
    public void setSuAirDhSwitch(Device device, Boolean state){
        device.getPropertyMetadataWithId("suAirDhSwitch").ifPresent(propertyMetadata -> {
            if (state.equals(propertyMetadata.getValue())) {
                return;
            }
            XLog.i( "set device->" + device.getDeviceId() + " suAirDhSwitch, key->" + state);
            controlBoolTypeProperty(device, propertyMetadata, state);
        });
        device.getPropertyMetadataWithId("humiCSwitch").ifPresent(propertyMetadata -> {
            if (state.equals(propertyMetadata.getValue())) {
                return;
            }
            XLog.i( "set device->" + device.getDeviceId() + " humiCSwitch, key->" + state);

            controlBoolTypeProperty(device, propertyMetadata, state);
        });
        if (state) {
            // As in setSuAirAhSwitch, humiCMode is set to this function's name only when switching
            // on.
            device.getPropertyMetadataWithId("humiCMode").ifPresent(propertyMetadata -> {
                controlEnumTypeProperty(device, propertyMetadata, "suAirDhSwitch");
            });
        }
        // Uses the same deviceLink routing as setSuAirAhSwitch, but matches funcType
        // suAirDhSwitch.
        if (device.getDeviceExpand("deviceLink").isPresent()) {
            ArrayList<LinkedHashMap> deviceLink = (ArrayList<LinkedHashMap>) device.getDeviceExpand("deviceLink").get();
            for (LinkedHashMap linkedHashMap : deviceLink) {
                String type = linkedHashMap.get("type") != null ? linkedHashMap.get("type").toString() : "";
                String funcType = linkedHashMap.get("funcType") != null ? linkedHashMap.get("funcType").toString() : "";
                String deviceId = linkedHashMap.get("deviceId") != null ? linkedHashMap.get("deviceId").toString() : "";
                String sPropertyId = linkedHashMap.get("sPropertyId") != null ? linkedHashMap.get("sPropertyId").toString() : "";
                if (Objects.equals(type, "equip") && Objects.equals(funcType, "suAirDhSwitch")) {
                    Device linkDevice = ReallinksEventBus.getDevices().get(deviceId);
                    if (linkDevice != null) {
                        linkDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(prop ->{
                            if (!prop.isWritable()) {
                                return;
                            }
                            if (prop.getMetaDataType() instanceof BooleanType) {
                                controlBoolTypeProperty(linkDevice, prop, state);
                            }else{
                                controlNumTypeProperty(linkDevice, prop, state ? 1 : 0);
                            }
                        });
                    }
                }
            }
        }
    }

    public void setSuAirFanSp(String key){
        // Applies one fan-speed key to every device that has suAirSetFanSp, with no logging and no
        // comparison against the current value.
        devices.values().forEach(device -> {
            Optional<PropertyMetadata> propertyOption = device.getPropertyMetadataWithId("suAirSetFanSp");
            propertyOption.ifPresent(propertyMetadata -> {
                controlEnumTypeProperty(device, propertyMetadata, key);
            });
        });
    }

    public void setSuAirFanSp(Device device, String key){
        device.getPropertyMetadataWithId("suAirSetFanSp").ifPresent(propertyMetadata -> {
            XLog.i( "set device->" + device.getDeviceId() + " suAirFanSp, key->" + key);
            controlEnumTypeProperty(device, propertyMetadata, key);
        });
    }

    public void setExAirFanSp(Device device, String key){
        // The key is sent every time, and devices without exAirSetFanSp are skipped.
        device.getPropertyMetadataWithId("exAirSetFanSp").ifPresent(propertyMetadata -> {
            XLog.i( "set device->" + device.getDeviceId() + " exAirSettFanSp, key->" + key);
            controlEnumTypeProperty(device, propertyMetadata, key);
        });
    }

    public void setReAirValStat(Device device, Boolean state){
        // The valve setters send the state on every call, unlike the humidity setters, which
        // compare with the current value first.
        device.getPropertyMetadataWithId("reAirValStat").ifPresent(propertyMetadata -> {
            XLog.i( "set device->" + device.getDeviceId() + " reAirValStat, value->" + state);
            controlBoolTypeProperty(device, propertyMetadata, state);
        });
    }

    public void setFrAirValStat(Device device, Boolean state){
        device.getPropertyMetadataWithId("frAirValStat").ifPresent(propertyMetadata -> {
            XLog.i( "set device->" + device.getDeviceId() + " frAirValStat, value->" + state);
            controlBoolTypeProperty(device, propertyMetadata, state);
        });
    }

    public void setSuAirTarTemp(Device device, Object value){
        // Writes the value to up to three properties: suAirTarTemp, suAirTarTempAlone, and the
        // per-mode variant for HEATING, REFRIGERATION or DEHUMIDITY. Any other mode, such as
        // VENTILATE, stops after the first two. For example, in REFRIGERATION a value of 22 goes
        // to both suAirTarTemp and suAirTarTempRGT on a device that has them.
        device.getPropertyMetadataWithId("suAirTarTemp").ifPresent(propertyMetadata -> {
            XLog.i( "set device->" + device.getDeviceId() + " suAirTarTemp, value->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
        device.getPropertyMetadataWithId("suAirTarTempAlone").ifPresent(propertyMetadata -> {
            XLog.i( "set device->" + device.getDeviceId() + " suAirTarTempAlone, value->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });

        ModeType modeType = getCurrentModeType();
        String proId = "suAirTarTempHeat";
        if (Objects.equals(modeType.toStr(), ModeType.HEATING.toStr())) {
            proId = "suAirTarTempHeat";
        } else if (Objects.equals(modeType.toStr(), ModeType.REFRIGERATION.toStr())) {
            proId = "suAirTarTempRGT";
        } else if (Objects.equals(modeType.toStr(), ModeType.DEHUMIDITY.toStr())){
            proId = "suAirTarTempDehumi";
        } else {
            return;
        }
        // proId is reassigned above, so the lambda captures this effectively final copy instead.
        String prop = proId;
        device.getPropertyMetadataWithId(proId).ifPresent(propertyMetadata -> {
            XLog.i( "set device->" + device.getDeviceId() + " proId->" + prop + ", value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    public void setSuAirTarHumi(Device device, Object value){
        // The humidity target goes only to suAirTarHumiAlone, and devices without that property
        // ignore the value.
        device.getPropertyMetadataWithId("suAirTarHumiAlone").ifPresent(propertyMetadata -> {
            XLog.i( "set device->" + device.getDeviceId() + " suAirTarHumiAlone, value->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    public void setSuAirTarDewP(Device device, Object value){
        // initDeviceCapacity calls this with the config dew point for the current mode;
        // syncRunProperties later resends a differing sValue directly.
        device.getPropertyMetadataWithId("suAirTarDewP").ifPresent(propertyMetadata -> {
            XLog.i( "set device->" + device.getDeviceId() + " suAirTarDewP, value->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    public void setReAirTarTemp(Device device, Object value){
        device.getPropertyMetadataWithId("reAirTarTemp").ifPresent(propertyMetadata -> {
            XLog.i( "set device->" + device.getDeviceId() + " reAirTarTemp, value->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    public void setReAirTarDewP(Device device, Object value){
        device.getPropertyMetadataWithId("reAirTarDewP").ifPresent(propertyMetadata -> {
            XLog.i( "set device->" + device.getDeviceId() + " reAirTarDewP, value->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    public void setExFanSwitch(Device device, boolean state){
        // The function is reached three ways: properties on this device named by bind relevancy
        // entries with funcType exFanSwitch, properties on linked devices from deviceLink entries,
        // and the device's own exFanSwitch property. Bind targets are written without a
        // writability check, while linked targets must be writable and get 1 or 0 when not
        // Boolean. None of these paths compares with the current value.
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap expandData = (LinkedHashMap) device.getMetaExpand("bind").get();
            // A bind map without relevancy is treated as an empty list, so only the other two
            // paths apply.
            ArrayList<LinkedHashMap> relevancy = expandData.get("relevancy") != null ? (ArrayList<LinkedHashMap>) expandData.get("relevancy") : new ArrayList<>();
            for (LinkedHashMap relevancyEntry : relevancy) {
                String funcType = relevancyEntry.get("funcType") != null ? relevancyEntry.get("funcType").toString() : "";
                String sPropertyId = relevancyEntry.get("sPropertyId") != null ? relevancyEntry.get("sPropertyId").toString() : "";
                if (Objects.equals(funcType, "exFanSwitch")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        XLog.i( "set device->" + device.getDeviceId() + " sPropertyId->" + sPropertyId + " exFanSwitch, value->" + propertyMetadata.getValue() + " svalue->" + state);
                        controlBoolTypeProperty(device, propertyMetadata, state);
                    });
                }
            }
        }

        if (device.getDeviceExpand("deviceLink").isPresent()) {
            ArrayList<LinkedHashMap> deviceLink = (ArrayList<LinkedHashMap>) device.getDeviceExpand("deviceLink").get();
            for (LinkedHashMap linkedHashMap : deviceLink) {
                String type = linkedHashMap.get("type") != null ? linkedHashMap.get("type").toString() : "";
                String funcType = linkedHashMap.get("funcType") != null ? linkedHashMap.get("funcType").toString() : "";
                String deviceId = linkedHashMap.get("deviceId") != null ? linkedHashMap.get("deviceId").toString() : "";
                String sPropertyId = linkedHashMap.get("sPropertyId") != null ? linkedHashMap.get("sPropertyId").toString() : "";
                if (Objects.equals(type, "equip") && Objects.equals(funcType, "exFanSwitch")) {
                    Device linkDevice = ReallinksEventBus.getDevices().get(deviceId);
                    if (linkDevice != null) {
                        linkDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(prop ->{
                            if (!prop.isWritable()) {
                                return;
                            }
                            if (prop.getMetaDataType() instanceof BooleanType) {
                                controlBoolTypeProperty(linkDevice, prop, state);
                            }else{
                                controlNumTypeProperty(linkDevice, prop, state ? 1 : 0);
                            }
                        });
                    }
                }
            }
        }
        device.getPropertyMetadataWithId("exFanSwitch").ifPresent(propertyMetadata -> {
            XLog.i( "set device->" + device.getDeviceId() + " exFanSwitch, value->" + propertyMetadata.getValue() + " svalue->" + state);
            controlBoolTypeProperty(device, propertyMetadata, state);
        });
    }

    public void setOtherSwitch(Device device, boolean state){
        // mdSwitch is on in every running mode except VENTILATE, where it is forced off. Switching
        // off also clears humiCSwitch, which switching on never sets.
        if (state) {
            if (!Objects.equals(getCurrentModeType().toStr(), ModeType.VENTILATE.toStr())) {
                device.getPropertyMetadataWithId("mdSwitch") .ifPresent(propertyMetadata -> controlBoolTypeProperty(device, propertyMetadata, true));
            }else{
                device.getPropertyMetadataWithId("mdSwitch") .ifPresent(propertyMetadata -> controlBoolTypeProperty(device, propertyMetadata, false));
            }
        }else{
            device.getPropertyMetadataWithId("mdSwitch") .ifPresent(propertyMetadata -> controlBoolTypeProperty(device, propertyMetadata, false));
            device.getPropertyMetadataWithId("humiCSwitch") .ifPresent(propertyMetadata -> controlBoolTypeProperty(device, propertyMetadata, false));
        }
    }


    @Override
    protected String getControllerType() {
        return "freshAir";
    }
}
