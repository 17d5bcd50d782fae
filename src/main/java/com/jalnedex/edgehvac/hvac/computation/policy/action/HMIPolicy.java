/*
 * Decides, once per policy pass, which outputs of the terminal devices in each area switch on:
 * cooling, top, dehumidify and auxiliary heat. process() first groups the HMI controller's devices
 * by their areaPath. For each group it gathers board temperature, dewpoint, room temperature and
 * setpoint readings into TempControlInfo records. It then updates a per-area condensation lock
 * kept in lockMap across calls, and drives each enabled device through the hysteresis rules for
 * the current mode. Hex and energy controller data stand in for board temperature when a device is
 * set to use an external sensor or no group member reports one.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.HMIController;
import com.jalnedex.edgehvac.hvac.business.HexController;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.Data;

public class HMIPolicy extends Policy {
    /**
     * 记录每个分组的锁定状态，板端温度不高于露点温度+补偿值时该分组锁定为true
     */
    private final Map<String, Boolean> lockMap = new HashMap<>();
    /**
     * Held as a field because the lambdas in process() cannot assign a local variable; it is reset
     * to null for each group before the equipStat scan and ends up holding the first output kind
     * that scan finds.
     */
    private String deviceType = null;
    /**
     * 记录每个分组下的设备
     */
    private final HashMap<String, ArrayList<Device>> group = new HashMap<>();

    @Override
    public boolean matches(PolicyMode policyMode) {
        // The null check on getCurrentModeType() must stay ahead of the two getMain()/toStr()
        // calls, which rely on && short-circuiting; ventilation (by main mode) and
        // dehumidification (by full mode string) never reach process().
        return policyMode.getType().equals(PolicyType.HMI)
                && getCurrentModeType() != null
                && !getCurrentModeType().getMain().equals(ModeType.VENTILATE.getMain())
                && !Objects.equals(getCurrentModeType().toStr(), ModeType.DEHUMIDITY.toStr())
                && getCurrentSysSwitch();
    }

    @Override
    public Boolean process(PolicyMode policyMode) {
        // Called first in every pass, before any controller or device is read.
        getConfig();
        //将属于同一分区的设备分为一组
        group.clear();
        // Any exception, such as a device lacking an "enable" expand, is logged here and ends the
        // pass for all remaining groups; process() still returns true.
        try {
            HMIController hmiController = getHMIController();
            //将属于同一分区的末端型设备分为一组，方便获取该组数据
            for (Device device : hmiController.getDevices().values()) {
                // Devices without an areaPath expand are left out of every group and so receive no
                // output changes from this policy; the key is String.valueOf of the expand value.
                device.getDeviceExpand("areaPath").ifPresent(o -> {
                    String path = String.valueOf(o);
                    ArrayList<Device> devices = group.get(path);
                    if (devices != null) {
                        devices.add(device);
                    } else {
                        ArrayList<Device> list = new ArrayList<>();
                        list.add(device);
                        group.put(path, list);
                    }
                });
            }

            // Each area is handled independently; only lockMap entries carry over between groups
            // and between calls.
            for (Map.Entry<String, ArrayList<Device>> entry : group.entrySet()) {
                ArrayList<Device> devices = entry.getValue();
                ArrayList<TempControlInfo> tempControlInfos = new ArrayList<>();
                // Collects equipStat devices whose outputs were forced off by the hex
                // supply/return check so that the final output loop skips them.
                ArrayList<Device> hmiDevicesAux = new ArrayList<>();
                //筛选出此时模式下已启用的竖式末端型,用来与二次侧设备的关联设备做匹配
                List<Device> equipStatDevices = devices.stream()
                        .filter(d -> {
                            // The "enable" expand maps mode strings to flags; Optional.get and
                            // unboxing the map value throw if the expand or the entry for the
                            // current mode is missing, which aborts the pass through the outer
                            // catch.
                            Map<String, Boolean> em = (Map<String, Boolean>) d.getDeviceExpand("enable").get();
                            boolean enable = em.get(getCurrentModeType().toStr());
                            return enable && d.getMetaExpand("deviceType").isPresent() && Objects.equals(d.getMetaExpand("deviceType").get(), "equipStat");
                        }).collect(Collectors.toList());

                // 初始化解锁模式
                lockMap.putIfAbsent(entry.getKey(), false);
                // Only devices enabled for the current mode and not explicitly switched off
                // contribute readings; a missing switch property or a null value counts as on.
                devices.stream()
                        .filter(device -> {
                            AtomicBoolean b = new AtomicBoolean(true);
                            Map<String, Boolean> em = (Map<String, Boolean>) device.getDeviceExpand("enable").get();
                            boolean enable = em.get(getCurrentModeType().toStr());
                            if (!enable) {
                                b.set(false);
                            }

                            device.getPropertyMetadataWithId("switch").ifPresent(propertyMetadataWithId -> {
                                // Boolean.parseBoolean is true only for "true" in any case, so a
                                // switch value such as 1 or "on" is treated as off and the device
                                // is skipped.
                                if (propertyMetadataWithId.getValue() != null && !Boolean.parseBoolean(propertyMetadataWithId.getValue() + "")) {
                                    b.set(false);
                                }
                            });
                            return b.get();
                        }).forEach(device -> {
                            //是否有露点值
                            boolean dewPointFlag = device.getPropertyMetadataWithId("dewPoint").isPresent();
                            //是否有温度值
                            boolean temperatureFlag = device.getPropertyMetadataWithId("temperature").isPresent();
                            //是否有设置温度
                            boolean tempSetFlag = device.getPropertyMetadataWithId("tempSet").isPresent();
                            //是否有制冷设置温度
                            boolean coTempSetFlag = device.getPropertyMetadataWithId("coTempSet").isPresent();
                            //是否有加热设置温度
                            boolean heTempSetFlag = device.getPropertyMetadataWithId("heTempSet").isPresent();
                            //是否有湿度值
                            boolean humidityFlag = device.getPropertyMetadataWithId("humidity").isPresent();
                            //是否有板端温度值
                            boolean boardTempFlag = device.getPropertyMetadataWithId("boardTemp").isPresent();
                            //是否使能温控板温度感应器
                            boolean extSensorFlag = device.getPropertyMetadataWithId("extSensor").isPresent();
                            //是否使能温控板温度感应器设置
                            boolean extSensorSetFlag = device.getPropertyMetadataWithId("extSensorSet").isPresent();
                            //是否有露点补偿值
                            boolean dewProOffsetFlag = device.getPropertyMetadataWithId("dewProOffset").isPresent();
                            //是否配置回差
                            boolean secOffsetFlag = device.getPropertyMetadataWithId("secDeviceBandwidthSet").isPresent();

                            // AtomicReference holders let the nested lambdas below overwrite these
                            // readings; their toString() returns String.valueOf of the held value,
                            // which the parse calls at 138 and 292 rely on.
                            AtomicReference<Object> boardTemp = new AtomicReference<>();
                            AtomicReference<Object> dewpoint = new AtomicReference<>();
                            AtomicReference<Object> temp = new AtomicReference<>();
                            AtomicReference<Object> tempSet = new AtomicReference<>();
                            AtomicReference<Object> dewProOffset = new AtomicReference<>();
                            AtomicReference<Object> secOffset = new AtomicReference<>();

                            // Dewpoint comes from the device's own dewPoint property when present,
                            // even if its value is null; only without that property is it computed
                            // from temperature and humidity, and then only when both values are
                            // non-null.
                            if (dewPointFlag) {
                                //末端型自身原有的dewpoint属性
                                dewpoint.set(device.getPropertyMetadataWithId("dewPoint").get().getValue());
                            } else if (temperatureFlag && humidityFlag) {
                                //末端型自身原有的temperature，humidity属性
                                temp.set(device.getPropertyMetadataWithId("temperature").get().getValue());
                                Object hum = device.getPropertyMetadataWithId("humidity").get().getValue();
                                if (temp.get() != null && hum != null) {
                                    dewpoint.set(CommonUtils.getDewpoint(Float.parseFloat(String.valueOf(temp)), Float.parseFloat(String.valueOf(hum))));
                                }
                            }
                            if (boardTempFlag) {
                                //末端型自身原有的boardTemp属性
                                boardTemp.set(device.getPropertyMetadataWithId("boardTemp").get().getValue());
                            }
                            // Re-reads temperature independently of the dewpoint branch above, so
                            // temp is set whenever the property exists, whether or not dewPoint
                            // was.
                            if (temperatureFlag) {
                                //末端型自身原有的temperature属性
                                temp.set(device.getPropertyMetadataWithId("temperature").get().getValue());
                            }
                            // In refrigeration coTempSet wins and in heating heTempSet wins; if
                            // the mode-specific property is absent, or the mode is neither, the
                            // generic tempSet property is used when present.
                            if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain()) && coTempSetFlag) {
                                //末端型自身原有的coTempSet属性
                                tempSet.set(device.getPropertyMetadataWithId("coTempSet").get().getValue());
                            } else if (getCurrentModeType().getMain().equals(ModeType.HEATING.getMain()) && heTempSetFlag) {
                                //末端型自身原有的heTempSet属性
                                tempSet.set(device.getPropertyMetadataWithId("heTempSet").get().getValue());
                            } else if (tempSetFlag) {
                                //末端型自身原有的tempSet属性
                                tempSet.set(device.getPropertyMetadataWithId("tempSet").get().getValue());
                            }
                            if (dewProOffsetFlag) {
                                dewProOffset.set(device.getPropertyMetadataWithId("dewProOffset").get().getValue());
                            }
                            if (secOffsetFlag) {
                                //赋值回差
                                secOffset.set(device.getPropertyMetadataWithId("secDeviceBandwidthSet").get().getValue());
                            }

                            // Bind relevancy entries map a function name to another property id on
                            // the same device; a non-null bound value replaces whatever the
                            // device's own property gave above.
                            if (device.getMetaExpand("bind").isPresent()) {
                                LinkedHashMap<String, ArrayList<Map>> bMap = (LinkedHashMap<String, ArrayList<Map>>) device.getMetaExpand("bind").get();
                                ArrayList<Map> relevancys = bMap.get("relevancy") != null ? bMap.get("relevancy") : new ArrayList<>();
                                for (Map map : relevancys) {
                                    String funcType = map.get("funcType") != null ? map.get("funcType").toString() : "";
                                    String sPropertyId = map.get("sPropertyId") != null ? map.get("sPropertyId").toString() : "";

                                    if (Objects.equals(funcType, "dewPoint")) {
                                        device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadataWithId -> {
                                            if (propertyMetadataWithId.getValue() != null) {
                                                dewpoint.set(propertyMetadataWithId.getValue());
                                            }
                                        });
                                    }
                                    if (Objects.equals(funcType, "temperature")) {
                                        device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadataWithId -> {
                                            if (propertyMetadataWithId.getValue() != null) {
                                                temp.set(propertyMetadataWithId.getValue());
                                            }
                                        });
                                    }
                                    if (Objects.equals(funcType, "boardTemp")) {
                                        device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadataWithId -> {
                                            if (propertyMetadataWithId.getValue() != null) {
                                                boardTemp.set(propertyMetadataWithId.getValue());
                                            }
                                        });
                                    }
                                    // Because entries are processed in list order, the last
                                    // matching setpoint entry wins, e.g. in refrigeration a
                                    // coTempSet entry followed by a tempSet entry leaves tempSet
                                    // holding the tempSet-bound value.
                                    if (Objects.equals(funcType, "coTempSet") && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                                        device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadataWithId -> {
                                            if (propertyMetadataWithId.getValue() != null) {
                                                tempSet.set(propertyMetadataWithId.getValue());
                                            }
                                        });
                                    } else if (Objects.equals(funcType, "heTempSet") && getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                                        device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadataWithId -> {
                                            if (propertyMetadataWithId.getValue() != null) {
                                                tempSet.set(propertyMetadataWithId.getValue());
                                            }
                                        });
                                    } else if (Objects.equals(funcType, "tempSet")) {
                                        device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadataWithId -> {
                                            if (propertyMetadataWithId.getValue() != null) {
                                                tempSet.set(propertyMetadataWithId.getValue());
                                            }
                                        });
                                    }
                                }
                            }

                            // Only when the device exposes an external-sensor selector does its
                            // board reading get dropped in favour of the hex supply/return check
                            // below.
                            if (extSensorFlag || extSensorSetFlag) {
                                boolean flag = true;
                                if (extSensorFlag) {
                                    //0，取板端温度
                                    PropertyMetadata extSensorProperty = device.getPropertyMetadataWithId("extSensor").get();
                                    // extSensor explicitly false clears boardTemp and runs the hex
                                    // check; a true or null value keeps the board reading and
                                    // skips the check.
                                    if (extSensorProperty.getValue() != null && !Boolean.parseBoolean(extSensorProperty.getValue() + "")) {
                                        boardTemp.set(null);
                                    } else {
                                        flag = false;
                                    }
                                } else {
                                    //0，取板端温度
                                    PropertyMetadata extSensorProperty = device.getPropertyMetadataWithId("extSensorSet").get();
                                    // extSensorSet is read as an integer: any non-zero value
                                    // clears boardTemp and runs the hex check, while 0 or null
                                    // keeps the board reading.
                                    if (extSensorProperty.getValue() != null && Integer.parseInt(extSensorProperty.getValue() + "") != 0) {
                                        boardTemp.set(null);
                                    } else {
                                        flag = false;
                                    }
                                }
                                // Walks every enabled "hex" device of the hex controller and,
                                // through its deviceLink records, finds equipStat devices of this
                                // group that it serves.
                                if (flag) {
                                    HexController hexController = getHexController();
                                    //获取所有未禁用的该模式下设备类型为hex的集中式二次侧设备
                                    hexController.getDevices().values().stream()
                                            .filter(d -> {
                                                Map<String, Boolean> em = (Map<String, Boolean>) d.getDeviceExpand("enable").get();
                                                boolean enable = em.get(getCurrentModeType().toStr());
                                                return enable && d.getMetaExpand("deviceType").isPresent() && Objects.equals(d.getMetaExpand("deviceType").get(), "hex");
                                            }).forEach(d -> d.getDeviceExpand("deviceLink").ifPresent(link -> {
                                                ArrayList<LinkedHashMap<String, Object>> linkRecords = (ArrayList<LinkedHashMap<String, Object>>) link;
                                                // 二次侧设备遍历这个设备的关联设备(与一次侧待处理设备的record做匹配)
                                                for (LinkedHashMap<String, Object> record : linkRecords) {
                                                    for (Device dev : equipStatDevices) {
                                                        // Matching is by device id string; a matched device
                                                        // can be visited once per linking record and per hex
                                                        // device, so it may be switched off and recorded
                                                        // more than once.
                                                        if (Objects.equals(dev.getDeviceId(), record.get("deviceId").toString())) {

                                                            //如果匹配上就取出该点的回水温度，出水温度。
                                                            Object reTemp = null;
                                                            Object suTemp = null;
                                                            Float air;

                                                            if (d.getMetaExpand("bind").isPresent()) {
                                                                LinkedHashMap<String, ArrayList<Map>> bMap = (LinkedHashMap<String, ArrayList<Map>>) d.getMetaExpand("bind").get();
                                                                ArrayList<Map> relevancys = bMap.get("relevancy") != null ? bMap.get("relevancy") : new ArrayList<>();
                                                                for (Map map : relevancys) {
                                                                    String funcType = map.get("funcType") != null ? map.get("funcType").toString() : "";
                                                                    String sPropertyId = map.get("sPropertyId") != null ? map.get("sPropertyId").toString() : "";

                                                                    if (Objects.equals(funcType, "suTemp") && d.getPropertyMetadataWithId(sPropertyId).isPresent() && d.getPropertyMetadataWithId(sPropertyId).get().getValue() != null) {
                                                                        suTemp = d.getPropertyMetadataWithId(sPropertyId).get().getValue();
                                                                    }
                                                                    if (Objects.equals(funcType, "reTemp") && d.getPropertyMetadataWithId(sPropertyId).isPresent() && d.getPropertyMetadataWithId(sPropertyId).get().getValue() != null) {
                                                                        reTemp = d.getPropertyMetadataWithId(sPropertyId).get().getValue();
                                                                    }
                                                                }
                                                            }
                                                            // The hex device's own suTemp/reTemp properties are
                                                            // read after the bound ones, so when non-null they
                                                            // override any relevancy-bound value.
                                                            if (d.getPropertyMetadataWithId("suTemp").isPresent() && d.getPropertyMetadataWithId("suTemp").get().getValue() != null) {
                                                                //二次侧设备自身的suTemp属性
                                                                suTemp = d.getPropertyMetadataWithId("suTemp").get().getValue();
                                                            }
                                                            if (d.getPropertyMetadataWithId("reTemp").isPresent() && d.getPropertyMetadataWithId("reTemp").get().getValue() != null) {
                                                                //二次侧设备自身的reTemp属性
                                                                reTemp = d.getPropertyMetadataWithId("reTemp").get().getValue();
                                                            }

                                                            // 供回水平均温度加0.5
                                                            if (suTemp != null && reTemp != null) {
                                                                BigDecimal supWaterValue = new BigDecimal(String.valueOf(suTemp));
                                                                BigDecimal returnWaterValue = new BigDecimal(String.valueOf(reTemp));
                                                                // Halving is exact: "16" and "19" give 17.5 + 0.5 =
                                                                // 18.0, as "16.0" and "19.0" do.
                                                                air = supWaterValue.add(returnWaterValue).divide(new BigDecimal(2)).add(new BigDecimal("0.5")).floatValue();
                                                            } else {
                                                                air = null;
                                                            }
                                                            // The comparison uses the dewpoint of the device
                                                            // whose readings are being processed, not that of
                                                            // the matched equipStat device, and acts only in
                                                            // refrigeration modes.
                                                            if (air != null && dewpoint.get() != null &&
                                                                    getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                                                                if (air <= Float.parseFloat(String.valueOf(dewpoint))) {
                                                                    hmiController.setFREquipStat(dev, false);
                                                                    hmiController.setTopEquipStat(dev, false);
                                                                    // The matched equipStat device has its cooling, top
                                                                    // and auxiliary heat outputs switched off. The matched
                                                                    // device is recorded so that the final loop of this
                                                                    // group leaves it alone.
                                                                    hmiController.setAuxiliaryHotEquipStat(dev, false);
                                                                    hmiDevicesAux.add(dev);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }));
                                }
                            }

                            //dewpoint，boardtemp都可正常取出时直接加入集合
                            if (boardTemp.get() != null && dewpoint.get() != null) {
                                // A device with both board temperature and dewpoint yields its own
                                // complete record, copying whatever temperature, setpoint and
                                // offsets it had, nulls included.
                                TempControlInfo tempControlInfo = new TempControlInfo();
                                tempControlInfo.setBoardTempValue(boardTemp.get());
                                tempControlInfo.setDewpoint(dewpoint.get());
                                tempControlInfo.setTemp(temp.get());
                                tempControlInfo.setTempSet(tempSet.get());
                                tempControlInfo.setDewProOffset(dewProOffset.get());
                                tempControlInfo.setSecOffset(secOffset.get());
                                tempControlInfos.add(tempControlInfo);
                            } else if (boardTemp.get() != null || dewpoint.get() != null || temp.get() != null || tempSet.get() != null || dewProOffset.get() != null || secOffset.get() != null) {
                                AtomicBoolean isAdded = new AtomicBoolean(false);
                                tempControlInfos.stream()
                                        .filter(info -> info.getBoardTempValue() == null || info.getDewpoint() == null)
                                        .forEach(info -> {
                                            // Merging requires this device to supply the missing
                                            // board temperature; a record that already has a board
                                            // value but no dewpoint is left as is. Example: device
                                            // A with only dewpoint 18 creates a record {dewpoint
                                            // 18}; device B with only board 17 then fills that
                                            // record, making it complete.
                                            if (info.getBoardTempValue() == null && boardTemp.get() != null) {
                                                isAdded.set(true);
                                                info.setBoardTempValue(boardTemp.get());
                                                if (info.getDewpoint() == null && dewpoint.get() != null) {
                                                    isAdded.set(true);
                                                    info.setDewpoint(dewpoint.get());
                                                }
                                                // isAdded is shared across all records matched in
                                                // this stream, so one device's values can fill
                                                // several incomplete records; the other fields are
                                                // only filled, never overwritten.
                                                if (isAdded.get()) {
                                                    if (info.getTemp() == null && temp.get() != null) {
                                                        info.setTemp(temp.get());
                                                    }
                                                    if (info.getTempSet() == null && tempSet.get() != null) {
                                                        info.setTempSet(tempSet.get());
                                                    }
                                                    if (info.getDewProOffset() == null && dewProOffset.get() != null) {
                                                        info.setDewProOffset(dewProOffset.get());
                                                    }
                                                    if (info.getSecOffset() == null && secOffset.get() != null) {
                                                        info.setSecOffset(secOffset.get());
                                                    }
                                                }
                                            }
                                        });
                                // If nothing was merged, for instance a device with dewpoint but
                                // no board value, the partial readings are kept as a new record
                                // for later merging or for the default-water fallback.
                                if (!isAdded.get()) {
                                    TempControlInfo tempControlInfo = new TempControlInfo();
                                    tempControlInfo.setBoardTempValue(boardTemp.get());
                                    tempControlInfo.setDewpoint(dewpoint.get());
                                    tempControlInfo.setTemp(temp.get());
                                    tempControlInfo.setTempSet(tempSet.get());
                                    tempControlInfo.setDewProOffset(dewProOffset.get());
                                    tempControlInfo.setSecOffset(secOffset.get());
                                    tempControlInfos.add(tempControlInfo);
                                }
                            }
                        });

                // 暂时移除已关闭的设备，避免后续被重新处理
                if (!hmiDevicesAux.isEmpty()) {
                    // removeAll drops every occurrence of a recorded device, so the final loop
                    // neither re-enables nor switches it.
                    devices.removeAll(hmiDevicesAux);
                }
                List<TempControlInfo> tempControlInfoList = new ArrayList<>();
                // flag stays true only when no record has both dewpoint and board temperature,
                // which triggers the default-water fallback below.
                boolean flag = true;
                for (TempControlInfo t : tempControlInfos) {
                    if (t.getDewpoint() != null && t.getBoardTempValue() != null) {
                        flag = false;
                        break;
                    }
                }
                //避免某个分组所有的末端型都不满足取到露点温度和板端温度两个属性
                //此时用机房的默认供回水温度构造板端温度
                if (flag) {
                    // One synthetic record is added per record that has a dewpoint, carrying that
                    // dewpoint and its offset but no temperature or setpoint.
                    for (TempControlInfo tempControlInfo : tempControlInfos) {
                        if (tempControlInfo.getDewpoint() != null) {
                            //该分区的集中式二次侧默认供回水温度
                            EnergyController energyController = getEnergyController();
                            HexController hexController = getHexController();
                            // Area defaults come from the hex controller first; if either is null
                            // both are taken from the energy controller, and if either is still
                            // null no record is built.
                            Object defaultSuTemp = hexController.getDefaultSuTemp(entry.getKey());
                            Object defaultReTemp = hexController.getDefaultReTemp(entry.getKey());
                            if (defaultSuTemp == null || defaultReTemp == null) {
                                defaultSuTemp = energyController.getDefaultSuTemp(entry.getKey());
                                defaultReTemp = energyController.getDefaultReTemp(entry.getKey());
                            }
                            if (defaultSuTemp != null && defaultReTemp != null) {
                                TempControlInfo t = new TempControlInfo();
                                BigDecimal supWaterValue = new BigDecimal(String.valueOf(defaultSuTemp));
                                BigDecimal returnWaterValue = new BigDecimal(String.valueOf(defaultReTemp));
                                // Board temperature is the mean of supply and return plus 0.5,
                                // e.g. defaults 7 and 12 give 9.5 + 0.5 = 10.0.
                                Float air = supWaterValue.add(returnWaterValue).divide(new BigDecimal(2)).add(new BigDecimal("0.5")).floatValue();
                                t.setBoardTempValue(air);
                                t.setDewpoint(tempControlInfo.getDewpoint());
                                t.setDewProOffset(tempControlInfo.getDewProOffset());
                                tempControlInfoList.add(t);
                            }
                        }
                    }
                }

                // Added after the scan above so the new records cannot trigger further synthetic
                // records in this pass.
                if (tempControlInfoList.size() != 0) {
                    tempControlInfos.addAll(tempControlInfoList);
                }

                //过滤出板端 温度低于露点温度+偏移值，这些板端温度低于露点温度
                boolean lock = true;
                // The lock works as hysteresis: it engages when board <= dewpoint + dewProOffset
                // (offset 0 if null) and, once engaged, holds while board < dewpoint + 0.5.
                // Example with offset 0 and dewpoint 18: board 18.0 locks, a later 18.3 keeps the
                // lock, 18.6 releases it.
                for (TempControlInfo t : tempControlInfos) {
                    if (t.getBoardTempValue() != null && t.getDewpoint() != null) {
                        float d = t.getDewProOffset() == null ? 0f : new BigDecimal(String.valueOf(t.getDewProOffset())).floatValue();
                        if (Float.parseFloat(String.valueOf(t.getBoardTempValue())) <= Float.parseFloat(String.valueOf(t.getDewpoint())) + d) {
                            lockMap.put(entry.getKey(), true);
                            lock = false;
                            // The first record that engages the lock ends the scan; a record that
                            // only holds an existing lock does not stop it, so a later record can
                            // still engage.
                            break;
                        } else if (lockMap.get(entry.getKey())) {
                            if (Float.parseFloat(String.valueOf(t.getBoardTempValue())) < Float.parseFloat(String.valueOf(t.getDewpoint())) + 0.5f) {
                                lock = false;
                            }
                        }
                    }
                }
                // Released only when no complete record engaged or held the lock.
                if (lock) {
                    lockMap.put(entry.getKey(), false);
                }


                // singleFlag ends up true when this group's equipStat devices expose both
                // topEquipStat and frEquipStat (even within one device) or neither; it stays false
                // only when every marker found is of one kind.
                AtomicBoolean singleFlag = new AtomicBoolean(false);
                //竖式末端型的类型
                deviceType = null;
                // A device counts through either its own topEquipStat/frEquipStat property or a
                // bind relevancy entry whose funcType has that name.
                devices.stream().filter(d -> d.getMetaExpand("deviceType").isPresent() && Objects.equals(d.getMetaExpand("deviceType").get(), "equipStat")).forEach(dev -> {
                    dev.getPropertyMetadataWithId("topEquipStat").ifPresent(t -> {
                        if (deviceType != null && !deviceType.equals("topEquipStat")) {
                            singleFlag.set(true);
                        } else {
                            deviceType = "topEquipStat";
                        }
                    });
                    dev.getPropertyMetadataWithId("frEquipStat").ifPresent(t -> {
                        if (deviceType != null && !deviceType.equals("frEquipStat")) {
                            singleFlag.set(true);
                        } else {
                            deviceType = "frEquipStat";
                        }
                    });
                    if (dev.getMetaExpand("bind").isPresent()) {
                        LinkedHashMap<String, ArrayList<Map>> bMap = (LinkedHashMap<String, ArrayList<Map>>) dev.getMetaExpand("bind").get();
                        ArrayList<Map> relevancys = bMap.get("relevancy") != null ? bMap.get("relevancy") : new ArrayList<>();
                        for (Map map : relevancys) {
                            String funcType = map.get("funcType") != null ? map.get("funcType").toString() : "";

                            if (Objects.equals(funcType, "topEquipStat")) {
                                if (deviceType != null && !deviceType.equals("topEquipStat")) {
                                    singleFlag.set(true);
                                } else {
                                    deviceType = "topEquipStat";
                                }
                            }
                            if (Objects.equals(funcType, "frEquipStat")) {
                                if (deviceType != null && !deviceType.equals("frEquipStat")) {
                                    singleFlag.set(true);
                                } else {
                                    deviceType = "frEquipStat";
                                }
                            }
                        }
                    }
                });
                if (deviceType == null) {
                    singleFlag.set(true);
                }

                // All devices of the group that are enabled for the current mode are driven here,
                // whatever their deviceType; the switch state is checked per device below rather
                // than in the filter.
                devices.stream().filter(device -> {
                    Map<String, Boolean> em = (Map<String, Boolean>) device.getDeviceExpand("enable").get();
                    boolean enable = em.get(getCurrentModeType().toStr());
                    return enable;
                }).forEach(device -> {
                    AtomicBoolean isOpen = new AtomicBoolean(true);
                    device.getPropertyMetadataWithId("switch").ifPresent(propertyMetadataWithId -> {
                        if (propertyMetadataWithId.getValue() != null && !Boolean.parseBoolean(propertyMetadataWithId.getValue() + "")) {
                            isOpen.set(false);
                        }
                    });
                    // With no readings at all, or with the device switched off, the else branch
                    // turns all four outputs off.
                    if (!tempControlInfos.isEmpty() && isOpen.get()) {
                        // A locked area in refrigeration stops cooling, top and auxiliary heat and
                        // runs dehumidification instead; in any other case dehumidification is
                        // turned off first.
                        if (lockMap.get(entry.getKey()) && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                            hmiController.setFREquipStat(device, false);
                            hmiController.setTopEquipStat(device, false);
                            hmiController.setDehumiEquipStat(device, true);
                            hmiController.setAuxiliaryHotEquipStat(device, false);
                        } else {
                            hmiController.setDehumiEquipStat(device, false);
                            // The setpoint logic uses the first record in list order that has both
                            // temperature and setpoint; if none does, the device's outputs are
                            // left unchanged apart from dehumidify.
                            TempControlInfo tempControlInfo = tempControlInfos.stream()
                                    .filter(info -> info.getTemp() != null && info.getTempSet() != null)
                                    .findFirst().orElse(null);
                            if (tempControlInfo != null) {
                                final float temperature = Float.parseFloat(String.valueOf(tempControlInfo.getTemp()));
                                final float tempSet = Float.parseFloat(String.valueOf(tempControlInfo.getTempSet()));
                                // secDeviceBandwidthSet gives the wider band for the cooling or
                                // top output; 3 is used when it is null.
                                float secOffset = tempControlInfo.getSecOffset() == null ? 3f : new BigDecimal(String.valueOf(tempControlInfo.getSecOffset())).floatValue();
                                if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                                    hmiController.setAuxiliaryHotEquipStat(device, false);
                                    // With setpoint 26 and band 3: at 29 cooling and top turn on,
                                    // at 27 top turns on and cooling is unchanged, at 26.3 cooling
                                    // turns off and top is unchanged, below 26 top also turns off.
                                    if (singleFlag.get()) {
                                        if (temperature >= (tempSet + secOffset)) {
                                            hmiController.setFREquipStat(device, true);
                                        }
                                        if (temperature >= (tempSet + 0.5f)) {
                                            hmiController.setTopEquipStat(device, true);
                                        }
                                        if (temperature < (tempSet + 0.5f)) {
                                            hmiController.setFREquipStat(device, false);
                                        }
                                        if (temperature < tempSet) {
                                            hmiController.setTopEquipStat(device, false);
                                        }
                                    } else {
                                        // Here both outputs share one band: on at setpoint + 0.5,
                                        // off below the setpoint, unchanged in between.
                                        if (temperature >= (tempSet + 0.5f)) {
                                            hmiController.setTopEquipStat(device, true);
                                            hmiController.setFREquipStat(device, true);
                                        }
                                        if (temperature < tempSet) {
                                            hmiController.setTopEquipStat(device, false);
                                            hmiController.setFREquipStat(device, false);
                                        }
                                    }
                                } else {
                                    // Non-refrigeration modes heat. With setpoint 20 and band 3:
                                    // at 17 top, cooling and auxiliary heat turn on, at 19.5
                                    // cooling and auxiliary heat turn on, above 19.5 top turns
                                    // off, above 20 cooling and auxiliary heat turn off.
                                    if (singleFlag.get()) {
                                        if (temperature <= (tempSet - secOffset)) {
                                            hmiController.setTopEquipStat(device, true);
                                        }
                                        if (temperature <= (tempSet - 0.5f)) {
                                            hmiController.setFREquipStat(device, true);
                                            hmiController.setAuxiliaryHotEquipStat(device, true);
                                        }
                                        if (temperature > (tempSet - 0.5f)) {
                                            hmiController.setTopEquipStat(device, false);
                                        }
                                        if (temperature > (tempSet)) {
                                            hmiController.setFREquipStat(device, false);
                                            hmiController.setAuxiliaryHotEquipStat(device, false);
                                        }
                                    } else {
                                        // All three outputs switch together: on at setpoint - 0.5,
                                        // off above the setpoint, unchanged in between.
                                        if (temperature <= (tempSet - 0.5f)) {
                                            hmiController.setTopEquipStat(device, true);
                                            hmiController.setFREquipStat(device, true);
                                            hmiController.setAuxiliaryHotEquipStat(device, true);
                                        }
                                        if (temperature > (tempSet)) {
                                            hmiController.setTopEquipStat(device, false);
                                            hmiController.setFREquipStat(device, false);
                                            hmiController.setAuxiliaryHotEquipStat(device, false);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        hmiController.setFREquipStat(device, false);
                        hmiController.setTopEquipStat(device, false);
                        hmiController.setDehumiEquipStat(device, false);
                        hmiController.setAuxiliaryHotEquipStat(device, false);
                    }
                });
                // 还原暂时移除的设备
                if (!hmiDevicesAux.isEmpty()) {
                    // The recorded devices are appended at the end of the group list, so the list
                    // order can change from one pass to the next.
                    devices.addAll(hmiDevicesAux);
                }
            }
        } catch (Exception e) {
            XLog.e("HMIPolicy process exception->", e);
        }

        // The result does not depend on what happened in the pass, including a caught exception.
        return true;
    }

    @Data
    public static class TempControlInfo {
        private Object boardTempValue;
        private Object dewpoint;
        private Object temp;
        private Object tempSet;
        private Object dewProOffset;
        private Object secOffset;
    }
}
