/*
 * Runs device I/O for a group of devices on one background loop: queued read and write commands
 * are executed through protocol operators, and when the queue is empty every registered device is
 * polled and changed property values are reported. Callers register devices with addDevice, give
 * an executor with setService, then call open, which schedules the loop to start after 5000 ms;
 * stop ends it. Commands enter through addCommand from any thread and are taken from the head of a
 * concurrent deque, one per pass, with a 300 ms pause after each pass. Results leave only as
 * events on the event bus: the three reusable reply and report objects, online and offline
 * messages, property-monitor maps and the device objects themselves.
 */
package com.jalnedex.edgehvac.hvac.perception;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.device.Command;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceOperatorFactory;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.device.IOOperator;
import com.jalnedex.edgehvac.core.device.ReadPropertyCommand;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReadPropertyMessageReply;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.ArrayType;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;
import com.jalnedex.edgehvac.core.metadata.types.StringType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.message.OthersMessageReply;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Subclasses supply only setMark; the loop, the conversion and all the notification helpers live
 * here and are shared.
 */
public abstract class ExecuteIOTask {
    static long clearTimestamp = System.currentTimeMillis();
    /**
     * Devices polled on each idle pass, keyed by the string form of their device id; commands also
     * look here before the global device map. A concurrent map lets addDevice and removeDevice run
     * while the loop iterates it.
     */
    protected Map<String, Device> devices = new ConcurrentHashMap<>();
    protected ScheduledExecutorService service;
    /**
     * One reply object is reused for every read command; it is reset field by field before each
     * command, so each post hands over the same instance.
     */
    protected ReadPropertyMessageReply readPropertyMessageReply = new ReadPropertyMessageReply();
    /**
     * Reused for every device in a polling pass and reset at the start of each device.
     */
    protected ReportPropertyMessage reportPropertyMessage = new ReportPropertyMessage();
    /**
     * Reused for every write command; within one command it may be posted several times, once per
     * failing property and once for the successes.
     */
    protected WritePropertyMessageReply writePropertyMessageReply = new WritePropertyMessageReply();
    /**
     * Pending commands; addCommand appends at the tail and the loop removes from the head, so
     * commands run in arrival order, one per pass.
     */
    protected final ConcurrentLinkedDeque<Command> commands = new ConcurrentLinkedDeque<>();
    /**
     * Handle of the scheduled loop; null until open schedules it and null again after stop.
     */
    protected ScheduledFuture future = null;
    /**
     * Loop-continue flag. It is volatile so the executor thread sees the write from stop; once
     * false it stays false until setState(true).
     */
    private volatile boolean state = true;

    /**
     * Subclasses implement it and return the task, matching the chaining style of setService and
     * addDevice.
     */
    public abstract ExecuteIOTask setMark(String mark);

    /**
     * A subclass can override this to refuse equality with plain ExecuteIOTask instances; equals
     * checks it on the other object.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ExecuteIOTask;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ExecuteIOTask)) return false;
        final ExecuteIOTask other = (ExecuteIOTask) o;
        if (!other.canEqual(this)) return false;
        if (this.isState() != other.isState()) return false;
        final Object this$devices = this.getDevices();
        final Object other$devices = other.getDevices();
        if (this$devices == null ? other$devices != null : !this$devices.equals(other$devices))
            return false;
        final Object this$service = this.getService();
        final Object other$service = other.getService();
        if (this$service == null ? other$service != null : !this$service.equals(other$service))
            return false;
        final Object this$readPropertyMessageReply = this.getReadPropertyMessageReply();
        final Object other$readPropertyMessageReply = other.getReadPropertyMessageReply();
        if (this$readPropertyMessageReply == null ? other$readPropertyMessageReply != null : !this$readPropertyMessageReply.equals(other$readPropertyMessageReply)) return false;
        final Object this$reportPropertyMessage = this.getReportPropertyMessage();
        final Object other$reportPropertyMessage = other.getReportPropertyMessage();
        if (this$reportPropertyMessage == null ? other$reportPropertyMessage != null : !this$reportPropertyMessage.equals(other$reportPropertyMessage)) return false;
        final Object this$writePropertyMessageReply = this.getWritePropertyMessageReply();
        final Object other$writePropertyMessageReply = other.getWritePropertyMessageReply();
        if (this$writePropertyMessageReply == null ? other$writePropertyMessageReply != null : !this$writePropertyMessageReply.equals(other$writePropertyMessageReply)) return false;
        final Object this$commands = this.getCommands();
        final Object other$commands = other.getCommands();
        if (this$commands == null ? other$commands != null : !this$commands.equals(other$commands))
            return false;
        final Object this$future = this.getFuture();
        final Object other$future = other.getFuture();
        if (this$future == null ? other$future != null : !this$future.equals(other$future))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isState() ? 79 : 97);
        final Object $devices = this.getDevices();
        result = result * PRIME + ($devices == null ? 43 : $devices.hashCode());
        final Object $service = this.getService();
        result = result * PRIME + ($service == null ? 43 : $service.hashCode());
        final Object $readPropertyMessageReply = this.getReadPropertyMessageReply();
        result = result * PRIME + ($readPropertyMessageReply == null ? 43 : $readPropertyMessageReply.hashCode());
        final Object $reportPropertyMessage = this.getReportPropertyMessage();
        result = result * PRIME + ($reportPropertyMessage == null ? 43 : $reportPropertyMessage.hashCode());
        final Object $writePropertyMessageReply = this.getWritePropertyMessageReply();
        result = result * PRIME + ($writePropertyMessageReply == null ? 43 : $writePropertyMessageReply.hashCode());
        final Object $commands = this.getCommands();
        result = result * PRIME + ($commands == null ? 43 : $commands.hashCode());
        final Object $future = this.getFuture();
        result = result * PRIME + ($future == null ? 43 : $future.hashCode());
        return result;
    }

    /**
     * Replaces the map the loop iterates; addDevice, removeDevice and the command lookups then
     * work on the new map.
     */
    public void setDevices(final Map<String, Device> devices) {
        this.devices = devices;
    }

    public void setFuture(final ScheduledFuture future) {
        this.future = future;
    }

    public void setReadPropertyMessageReply(final ReadPropertyMessageReply readPropertyMessageReply) {
        this.readPropertyMessageReply = readPropertyMessageReply;
    }

    public void setReportPropertyMessage(final ReportPropertyMessage reportPropertyMessage) {
        this.reportPropertyMessage = reportPropertyMessage;
    }

    /**
     * Needed to run the loop again after stop: open schedules a new task, but its while test fails
     * at once while this is false.
     */
    public void setState(final boolean state) {
        this.state = state;
    }

    public void setWritePropertyMessageReply(final WritePropertyMessageReply writePropertyMessageReply) {
        this.writePropertyMessageReply = writePropertyMessageReply;
    }

    @Override
    public String toString() {
        return "ExecuteIOTask(devices=" + this.getDevices() + ", service=" + this.getService() + ", readPropertyMessageReply=" + this.getReadPropertyMessageReply() + ", reportPropertyMessage=" + this.getReportPropertyMessage() + ", writePropertyMessageReply=" + this.getWritePropertyMessageReply() + ", commands=" + this.getCommands() + ", future=" + this.getFuture() + ", state=" + this.isState() + ")";
    }

    public Map<String, Device> getDevices() {
        return this.devices;
    }

    public ScheduledExecutorService getService() {
        return this.service;
    }

    public ReadPropertyMessageReply getReadPropertyMessageReply() {
        return this.readPropertyMessageReply;
    }

    public ReportPropertyMessage getReportPropertyMessage() {
        return this.reportPropertyMessage;
    }

    public WritePropertyMessageReply getWritePropertyMessageReply() {
        return this.writePropertyMessageReply;
    }

    /**
     * Returns the live deque, so callers can add or remove pending commands directly.
     */
    public ConcurrentLinkedDeque<Command> getCommands() {
        return this.commands;
    }

    public ScheduledFuture getFuture() {
        return this.future;
    }

    public boolean isState() {
        return this.state;
    }

    /**
     * Must be set before open; without an executor open schedules nothing.
     */
    public ExecuteIOTask setService(ScheduledExecutorService service) {
        this.service = service;
        return this;
    }

    /**
     * The command waits behind earlier ones and is taken on a later pass of the loop, at most one
     * per pass.
     */
    public void addCommand(Command cmd) {
        this.commands.add(cmd);
    }

    /**
     * Null is ignored. A device with the same id replaces the earlier entry, since the key is
     * String.valueOf of its id; the device is polled from the next idle pass.
     */
    public ExecuteIOTask addDevice(Device device) {
        if(device == null){
            return this;
        }
        this.devices.put(String.valueOf(device.getDeviceId()), device);
        return this;
    }

    /**
     * Takes the string key built by addDevice; null or unknown ids leave the map unchanged.
     * Commands for a removed device can still run if the global device map holds it.
     */
    public void removeDevice(final String deviceId) {
        if (deviceId == null) {
            return;
        }
        this.devices.remove(deviceId);
    }

    /**
     * Schedules one task that loops until state is false. Each pass either executes one queued
     * command or, with an empty queue, polls every device; an exception from a pass is logged and
     * the loop goes on after the pause.
     */
    public ExecuteIOTask open() {
       // Without a service no task is started and future stays null, so a later stop does nothing.
       if(this.service != null){
            this.future = this.service.schedule(() -> {
                // Checked once per pass, so a stop takes effect only after the current pass and
                // its pause.
                while (this.state) {
                    try {
                        // A polling pass runs only when the queue is empty at the start of a pass,
                        // so a steady stream of commands holds off polling. The size check
                        // followed by removeFirst requires this loop to be the deque's only
                        // consumer.
                        if (this.commands.size() > 0) {
                            Command popCommand = this.commands.removeFirst();
                            if (popCommand instanceof ReadPropertyCommand) {
                                ReadPropertyCommand command = (ReadPropertyCommand) popCommand;
                                // The operator is built from the command's device id and protocol
                                // before the device is looked up.
                                IOOperator operator = DeviceOperatorFactory.createOperator(command.getDeviceId(),command.getProtocol());
                                // Resetting here, including clearing the old property map and
                                // setting the NONE code, keeps values from the previous command
                                // out of this reply.
                                this.readPropertyMessageReply.setDeviceId(command.getDeviceId());
                                this.readPropertyMessageReply.setMessageId(command.getMessageId());
                                this.readPropertyMessageReply.setTimestamp(String.valueOf(System.currentTimeMillis()));
                                this.readPropertyMessageReply.setEdgeId(ReallinksEventBus.getProductInfo().getEdge().getEdgeId());
                                this.readPropertyMessageReply.getProperties().clear();
                                this.readPropertyMessageReply.setRetCode(ErrorType.NONE.code);
                                this.readPropertyMessageReply.setRetMsg("");
                                // Lookup falls back from this task's devices to the global device
                                // map, so a command can read a device that this task does not
                                // poll.
                                Device device = this.devices.get(command.getDeviceId());
                                if (device == null) {
                                    device = ReallinksEventBus.getDevices().get(command.getDeviceId());
                                }
                                // With no device found anywhere the command is dropped without any
                                // reply; continue still passes through the outer finally, so the
                                // pause runs.
                                if (device == null) {
                                    continue;
                                }
                                try {
                                    // batchRead fetches all requested properties in one call and
                                    // returns a map keyed by property id; a property missing from
                                    // that map converts to null and is left out of the reply.
                                    Map map = operator.batchRead(device, new ArrayList<>(command.getProperties().values()));
                                    Device finalDevice = device;
                                    command.getProperties().values().forEach(propertyMetadata -> {
                                        Object value = map.get(propertyMetadata.getId());
                                        value = convertValue(propertyMetadata, value);
                                        if (value == null) {
                                            return;
                                        }
                                        // Values are stored as converted, like polled values.
                                        if (propertyMetadata.getMetaDataType() instanceof StringType) {
                                            propertyMetadata.setValue(((StringType) propertyMetadata.getMetaDataType()).convert(null, null, value));
                                        } else {
                                            propertyMetadata.setValue(value);
                                        }
                                        // The reply carries the stored value; each property that
                                        // gets a value clears the device's error and detail, so a
                                        // single successful property marks the device healthy.
                                        this.readPropertyMessageReply.getProperties().put(propertyMetadata.getId(), propertyMetadata.getValue());
                                        finalDevice.setErrorType(ErrorType.NONE);
                                        finalDevice.setDetail("");
                                    });
                                } catch (Exception e) {
                                    // On failure the device is marked READ and the reply lists
                                    // every requested property with its last stored value rather
                                    // than a fresh read.
                                    XLog.e("schedule read properties exception->", e);
                                    device.setErrorType(ErrorType.READ);
                                    this.readPropertyMessageReply.setRetCode(ErrorType.READ.code);
                                    this.readPropertyMessageReply.setRetMsg(CommonUtils.getExceptionAllinformation(e));
                                    new ArrayList<>(command.getProperties().values()).forEach(
                                            propertyMetadata -> this.readPropertyMessageReply.getProperties().put(propertyMetadata.getId(), propertyMetadata.getValue())
                                    );
                                } finally {
                                    // Once batchRead is reached, one reply is posted whether it
                                    // succeeded or failed.
                                    EventBusUtil.post(this.readPropertyMessageReply);
                                }
                            }
                            // Writes go property by property, so some can succeed while others
                            // fail. Example with three properties where the second fails: a WRITE
                            // reply carrying property two's old value is posted at once, then one
                            // NONE reply carrying properties one and three with their requested
                            // values, and the device error ends as NONE.
                            if (popCommand instanceof WritePropertyCommand) {
                                WritePropertyCommand command = (WritePropertyCommand) popCommand;
                                // Reset as for reads; the property map is cleared again for each
                                // property below.
                                this.writePropertyMessageReply.setDeviceId(command.getDeviceId());
                                this.writePropertyMessageReply.setMessageId(command.getMessageId());
                                this.writePropertyMessageReply.setTimestamp(String.valueOf(System.currentTimeMillis()));
                                this.writePropertyMessageReply.setEdgeId(ReallinksEventBus.getProductInfo().getEdge().getEdgeId());
                                this.writePropertyMessageReply.getProperties().clear();
                                this.writePropertyMessageReply.setRetCode(ErrorType.NONE.code);
                                this.writePropertyMessageReply.setRetMsg("");
                                Device device = this.devices.get(command.getDeviceId());
                                if (device == null) {
                                    device = ReallinksEventBus.getDevices().get(command.getDeviceId());
                                }
                                if (device == null) {
                                    continue;
                                }
                                // A refer device id, when set, picks the operator that carries the
                                // write, while the device and its expands stay those of the
                                // command's own device id.
                                IOOperator operator = DeviceOperatorFactory.createOperator((command.getReferDeviceId() != null) ? command.getReferDeviceId() : command.getDeviceId(), command.getProtocol());
                                operator.setExpands(device.getExpands());
                                List<PropertyMetadata> ret = new ArrayList<>();
                                Device finalDevice = device;
                                new ArrayList<>(command.getProperties().values()).forEach(propertyMetadata -> {
                                    // Cleared for each property so a failure reply carries only
                                    // the property that failed.
                                    this.writePropertyMessageReply.getProperties().clear();
                                    try {
                                        Object value = propertyMetadata.getSValue();
                                        // Only number values are scaled for writing, using the
                                        // command's capability id; values of other types go to the
                                        // device as given.
                                        value = propertyMetadata.getMetaDataType() instanceof NumberType ? propertyMetadata.getScaleWriteValue(command.getCapabilityId(), value) : value;
                                        operator.control(finalDevice, propertyMetadata, value);
                                        // After control returns, the requested value becomes the
                                        // stored value without being read back, the monitor notice
                                        // is posted and, for the listed device types, the device
                                        // itself is posted.
                                        ret.add(propertyMetadata);
                                        propertyMetadata.setValue(propertyMetadata.getSValue());
                                        noticeUpdatePropertyValue(finalDevice, propertyMetadata, propertyMetadata.getSValue());
                                        noticeUpdatePropertyValueToSlave(finalDevice);
                                    } catch (Exception e) {
                                        // Each failing property posts its own WRITE reply at once
                                        // with its last stored value, and the remaining properties
                                        // are still tried.
                                        XLog.e("schedule write properties exception->", e);
                                        finalDevice.setErrorType(ErrorType.WRITE);
                                        this.writePropertyMessageReply.setRetCode(ErrorType.WRITE.code);
                                        this.writePropertyMessageReply.setRetMsg(CommonUtils.getExceptionAllinformation(e));
                                        this.writePropertyMessageReply.getProperties().put(propertyMetadata.getId(), propertyMetadata.getValue());
                                        EventBusUtil.post(this.writePropertyMessageReply);
                                    }
                                });
                                // The success reply is rebuilt from scratch because a failure may
                                // have left a WRITE code and message in the shared reply. Nothing
                                // is posted here when no property succeeded.
                                if (ret.size() > 0) {
                                    this.writePropertyMessageReply.getProperties().clear();
                                    this.writePropertyMessageReply.setRetCode(ErrorType.NONE.code);
                                    this.writePropertyMessageReply.setRetMsg("");
                                    ret.forEach(propertyMetadata -> {
                                        this.writePropertyMessageReply.getProperties().put(propertyMetadata.getId(), propertyMetadata.getSValue());
                                    });
                                    EventBusUtil.post(this.writePropertyMessageReply);
                                    device.setErrorType(ErrorType.NONE);
                                    device.setDetail("");
                                }
                            }
                        } else {
                            // Idle pass: every device of this task is read and only changed values
                            // are reported.
                            this.devices.values().forEach(theDevice -> {
                                List<PropertyMetadata> properties = theDevice.getDeviceMetadata().getProperties();
                                this.reportPropertyMessage.setDeviceId(String.valueOf(theDevice.getDeviceId()));
                                this.reportPropertyMessage.setMessageId("");
                                this.reportPropertyMessage.setRetCode(ErrorType.NONE.code);
                                this.reportPropertyMessage.setRetMsg("");
                                this.reportPropertyMessage.setTimestamp(String.valueOf(System.currentTimeMillis()));
                                this.reportPropertyMessage.getProperties().clear();
                                // The protocol is taken with get, so every polled device must have
                                // one; otherwise the exception is thrown outside the per-device
                                // try and ends the pass for the remaining devices.
                                IOOperator operator = DeviceOperatorFactory.createOperator(String.valueOf(theDevice.getDeviceId()), theDevice.getProtocol().get());
                                // Captured before the read and used as the online or offline time.
                                String timestamp = String.valueOf(System.currentTimeMillis());
                                operator.setExpands(theDevice.getExpands());
                                try {
                                    // Properties bound to another device's property are not read from this device
                                    List<PropertyMetadata> metadataList = properties.stream().filter(p -> {
                                        // A property is dropped when its id equals the sPropertyId
                                        // of any relevancy entry in the bind expand; an entry
                                        // without sPropertyId compares against an empty string.
                                        if (theDevice.getMetaExpand("bind").isPresent()) {
                                            LinkedHashMap<String, Object> mBindCfg = (LinkedHashMap<String, Object>) theDevice.getMetaExpand("bind").get();
                                            ArrayList<LinkedHashMap<String, Object>> mRelevancyCfgList = mBindCfg.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) mBindCfg.get("relevancy") : new ArrayList<>();
                                            for (LinkedHashMap<String, Object> mRelevancyCfgMap : mRelevancyCfgList) {
                                                String sPropertyId = (mRelevancyCfgMap.get("sPropertyId") != null) ? mRelevancyCfgMap.get("sPropertyId").toString() : "";
                                                if (Objects.equals(p.getId(), sPropertyId)) {
                                                    return false;
                                                }
                                            }
                                        }
                                        return true;
                                    }).collect(Collectors.toList());
                                    // The unbound properties are read from the device. When every
                                    // property is bound, an empty map is used, so only bound
                                    // properties can get values.
                                    Map ret = !metadataList.isEmpty() ? operator.batchRead(theDevice, metadataList) : new HashMap();
                                    // A null result skips the device for this pass with no report
                                    // and no change of state or error.
                                    if (ret == null) {
                                        return;
                                    }
                                    // All properties, bound ones too, are walked here; for a bound
                                    // property the target device's stored value overrides anything
                                    // in the read map.
                                    properties.forEach(p -> {
                                        Object res = ret.get(p.getId());
                                        AtomicReference<Object> refRes = new AtomicReference<>();
                                        if (theDevice.getMetaExpand("bind").isPresent()) {
                                            LinkedHashMap<String, Object> mBindCfg = (LinkedHashMap<String, Object>) theDevice.getMetaExpand("bind").get();
                                            ArrayList<LinkedHashMap<String, Object>> mRelevancyCfgList = mBindCfg.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) mBindCfg.get("relevancy") : new ArrayList<>();
                                            for (LinkedHashMap<String, Object> mRelevancyCfgMap : mRelevancyCfgList) {
                                                // Each relevancy entry must hold deviceId; its
                                                // toString is called without a null check.
                                                String deviceId = mRelevancyCfgMap.get("deviceId").toString();
                                                String sPropertyId = (mRelevancyCfgMap.get("sPropertyId") != null) ? mRelevancyCfgMap.get("sPropertyId").toString() : "";
                                                String tPropertyId = (mRelevancyCfgMap.get("tPropertyId") != null) ? mRelevancyCfgMap.get("tPropertyId").toString() : "";
                                                if (Objects.equals(p.getId(), sPropertyId)) {
                                                    // Take the value from the bound device's property
                                                    Device targetDevice = ReallinksEventBus.getDevices().get(deviceId);
                                                    // This return leaves only the lambda for the current
                                                    // property, so a bound property whose target device
                                                    // is unknown gets no update this pass.
                                                    if (targetDevice == null) {
                                                        return;
                                                    }
                                                    // A target property with a null value leaves refRes
                                                    // empty, and the value from the read map is used
                                                    // instead.
                                                    targetDevice.getPropertyMetadataWithId(tPropertyId).ifPresent(targetPropertyMetadata -> {
                                                        if (targetPropertyMetadata.getValue() != null) {
                                                            refRes.set(targetPropertyMetadata.getValue());
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                        // When several entries bind the same property, the last
                                        // one with a non-null target value wins, since refRes is
                                        // overwritten in loop order.
                                        res = refRes.get() == null ? convertValue(p, res) : convertValue(p, refRes.get());
                                        if (res == null) {
                                            return;
                                        }
                                        // Only a changed converted value is stored and reported.
                                        // The first value a property ever gets is stored without
                                        // the monitor notice or feedback, since the old value is
                                        // null.
                                        if (!res.equals(p.getValue())) {
                                            if (p.getValue() != null) {
                                                noticeUpdatePropertyValue(theDevice, p, res);
                                                feedbackUpdateValue(theDevice, p);
                                            }
                                            p.setValue(res);
                                            this.reportPropertyMessage.getProperties().put(p.getId(), p.getValue());
                                        }
                                    });
                                    // With changes, the listed device types are posted and the
                                    // report goes out. With none, an empty report is posted only
                                    // while the device carries an error, so a recovering device
                                    // gets one empty NONE report and later unchanged passes post
                                    // nothing.
                                    if (this.reportPropertyMessage.getProperties().size() > 0) {
                                        noticeUpdatePropertyValueToSlave(theDevice);
                                        EventBusUtil.post(this.reportPropertyMessage);
                                    } else {
                                        if (theDevice.getErrorType() != ErrorType.NONE) {
                                            EventBusUtil.post(this.reportPropertyMessage);
                                        }
                                    }
                                    // Reaching here means the read succeeded, so a device not yet
                                    // ONLINE switches to ONLINE and one online message is posted
                                    // per transition.
                                    if (theDevice.getState() != DeviceState.ONLINE) {
                                        XLog.i("batch device id->" + theDevice.getDeviceId() + " ostate->" + theDevice.getState() + " nstate->" + DeviceState.ONLINE);
                                        theDevice.setState(DeviceState.ONLINE);
                                        OnlineMessage onlineMessage = OnlineMessage.of("", String.valueOf(theDevice.getDeviceId()));
                                        onlineMessage.setOnlineAt(timestamp);
                                        onlineMessage.setRetCode(ErrorType.NONE.code);
                                        onlineMessage.setRetMsg("");
                                        EventBusUtil.post(onlineMessage);
                                        noticeUpdatePropertyValueToSlave(theDevice);
                                    }
                                    theDevice.setErrorType(ErrorType.NONE);
                                    theDevice.setDetail("");
                                } catch (Exception e) {
                                    // Any failure in this device's pass lands here and marks READ,
                                    // including a failure in conversion, notification or feedback,
                                    // not only in the read.
                                    theDevice.setErrorType(ErrorType.READ);
                                    // Offline handling runs only on the transition: the report is
                                    // posted first, still with the NONE code set at the start of
                                    // the pass, then an offline message whose code is CONNECT for
                                    // a ConnectException and READ otherwise.
                                    if (theDevice.getState() != DeviceState.OFFLINE) {
                                        theDevice.setState(DeviceState.OFFLINE);
                                        EventBusUtil.post(this.reportPropertyMessage);
                                        OfflineMessage offlineMessage = OfflineMessage.of("", String.valueOf(theDevice.getDeviceId()));
                                        offlineMessage.setOfflineAt(timestamp);
                                        if (e instanceof ConnectException) {
                                            offlineMessage.setRetCode(ErrorType.CONNECT.code);
                                            offlineMessage.setRetMsg("schedule connect failure");
                                            theDevice.setErrorType(ErrorType.CONNECT);
                                            theDevice.setDetail("schedule connect failure");
                                        } else {
                                            offlineMessage.setRetCode(ErrorType.READ.code);
                                            offlineMessage.setRetMsg(CommonUtils.getExceptionAllinformation(e));
                                            theDevice.setErrorType(ErrorType.READ);
                                            theDevice.setDetail(CommonUtils.getExceptionAllinformation(e));
                                        }
                                        EventBusUtil.post(offlineMessage);
                                        noticeUpdatePropertyValueToSlave(theDevice);
                                    }
                                    this.reportPropertyMessage.setRetCode(ErrorType.READ.code);
                                    this.reportPropertyMessage.setRetMsg(CommonUtils.getExceptionAllinformation(e));
                                    // Repeated identical failures are posted once: the report goes
                                    // out only when the exception text differs from the stored
                                    // detail. Example: a first READ failure already stored that
                                    // text in the offline branch, so it returns here; a first
                                    // connect failure stored the fixed connect text, so the
                                    // exception text is stored and the report posted.
                                    if (CommonUtils.getExceptionAllinformation(e).equals(theDevice.getDetail())) {
                                        return;
                                    }
                                    theDevice.setDetail(CommonUtils.getExceptionAllinformation(e));
                                    EventBusUtil.post(this.reportPropertyMessage);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A failure outside the per-device and per-command handlers is logged and
                        // the loop continues; the command involved has already been removed from
                        // the queue.
                        XLog.e("schedule run task exception->", e);
                    } finally {
                        try {
                            // Pause after every pass, command or poll alike, so queued commands
                            // drain at about one per 300 ms.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 5000, TimeUnit.MILLISECONDS);
        }
       return this;
    }

    /**
     * Turns a raw device value into the stored form chosen by the property's metadata type; null
     * stays null, which callers treat as no value. Number values use the property's scaling-factor
     * and B expands, the other listed types convert without them, and a value of any other type is
     * returned unchanged.
     */
    protected Object convertValue(PropertyMetadata propertyMetadata, Object value) {
        if (value == null) {
            return null;
        }
        if (propertyMetadata.getMetaDataType() instanceof NumberType) {
            NumberType numberType = (NumberType) propertyMetadata.getMetaDataType();
            Object b = propertyMetadata.getExpands().get(ExpandType.B.getName());
            value = numberType.convert(propertyMetadata.getExpands().get(ExpandType.SCALINGFACTOR.getName()), b, value);
        }
        if (propertyMetadata.getMetaDataType() instanceof ArrayType) {
            value = ((ArrayType) propertyMetadata.getMetaDataType()).convert(null, null, value);
        }
        if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
            value = ((BooleanType) propertyMetadata.getMetaDataType()).convert(null, null, value);
        }
        if (propertyMetadata.getMetaDataType() instanceof StringType) {
            value = ((StringType) propertyMetadata.getMetaDataType()).convert(null, null, value);
        }
        if (propertyMetadata.getMetaDataType() instanceof EnumType) {
            value = ((EnumType) propertyMetadata.getMetaDataType()).convert(null, null, value);
        }

        return value;
    }

    /**
     * Posts a map holding deviceId and one property entry when the property id, or the function
     * type it is bound as, is in the watched set below; other properties post nothing.
     */
    protected void noticeUpdatePropertyValue(Device device, PropertyMetadata propertyMetadata, Object value) {
        String propertyId = propertyMetadata.getId();
        // The first relevancy entry whose sPropertyId matches renames the property to that entry's
        // funcType; an entry without funcType renames it to an empty string, which matches none of
        // the watched ids.
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap<String, Object> mBindCfg = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap<String, Object>> mRelevancyCfgList = mBindCfg.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) mBindCfg.get("relevancy") : new ArrayList<>();
            for (LinkedHashMap<String, Object> mRelevancyCfgMap : mRelevancyCfgList) {
                String mFuncType = (mRelevancyCfgMap.get("funcType") != null) ? mRelevancyCfgMap.get("funcType").toString() : "";
                String mSPropertyId = (mRelevancyCfgMap.get("sPropertyId") != null) ? mRelevancyCfgMap.get("sPropertyId").toString() : "";
                if (propertyMetadata.getId().equals(mSPropertyId)) {
                    // A bound property is reported under its function type
                    propertyId = mFuncType;
                    break;
                }
            }
        }
        // suAirTarTemp and its per-mode ids are listed by name: contains("suTarTemp") does not
        // match them.
        if (propertyId.equals("suAirSetFanSp") || propertyId.equals("frAirValStat") || propertyId.equals("reAirValStat") || propertyId.equals("tempSet")
                || propertyId.equals("coWindSpeedSet") || propertyId.equals("heWindSpeedSet") || propertyId.equals("switch")
                || propertyId.contains("suTarTemp") || propertyId.equals("windSpeedSet") || propertyId.equals("reTarTemp")
                || propertyId.equals("reTarTempCo") || propertyId.equals("reTarTempHe") || propertyId.equals("heTempSet")
                || propertyId.equals("coTempSet") || propertyId.equals("mode") || propertyId.equals("suAirTarTemp")
                || propertyId.equals("reAirTarTemp") || propertyId.equals("suAirTarTempAlone") || propertyId.equals("fanRate")
                || propertyId.equals("fanSetRate") || propertyId.equals("suAirTarHumiAlone") || propertyId.equals("suAirTarTempRGT")
                || propertyId.equals("suAirTarTempHeat") || propertyId.equals("suAirTarTempDehumi")) {
            // Raw HashMap with the key deviceId plus the possibly renamed property id.
            Map propertyMonitor = new HashMap();
            propertyMonitor.put("deviceId", device.getDeviceId());
            // For these ids the metadata must be an EnumType: the value is replaced by its element
            // key before posting, and any other type makes the cast throw.
            if (propertyId.equals("coWindSpeedSet") || propertyId.equals("heWindSpeedSet") || propertyId.equals("windSpeedSet") || propertyId.equals("mode") || propertyId.equals("suAirSetFanSp")) {
                EnumType enumType = (EnumType) propertyMetadata.getMetaDataType();
                propertyMonitor.put(propertyId, enumType.getElementKey(value));
            } else {
                propertyMonitor.put(propertyId, value);
            }

            // suAirSetFanSp also copies the new value into sValue, the field that writes send, so
            // sValue follows the observed value.
            if (propertyId.equals("suAirSetFanSp")) {
                propertyMetadata.setSValue(value);
            }
            EventBusUtil.post(propertyMonitor);
        }
    }

    /**
     * Posts the device object itself, not a message, when its deviceType expand is one of the four
     * listed types; a device without deviceType posts nothing.
     */
    protected void noticeUpdatePropertyValueToSlave(Device device) {
        device.getMetaExpand("deviceType").ifPresent(deviceType -> {
            String type = String.valueOf(deviceType);
            if (type.equals("airQualitySensor") || type.equals("tempHumiSensor") || type.equals("freshAir") || type.equals("energy")) {
                EventBusUtil.post(device);
            }
        });
    }

    /**
     * Acts only on a change of the switch property while the system switch is on, and only for
     * tempHumiSensor devices with a runtime expand: the runtime schedule is turned off, copied to
     * the matching device record in every product-info list, saved and announced.
     */
    protected void feedbackUpdateValue(Device device, PropertyMetadata propertyMetadata) {
        if (propertyMetadata.getId().equals("switch") && ReallinksEventBus.getSystemSwitch()) {
            device.getMetaExpand("deviceType").ifPresent(deviceType -> {
                String type = String.valueOf(deviceType);
                if (type.equals("tempHumiSensor")) {
                    // Disable the device's runtime schedule and persist the change
                    device.getDeviceExpand("runtime").ifPresent(runTimeObj -> {
                        Map runTime = (Map) runTimeObj;
                        // runtime must hold a Boolean under enable; when it is already false
                        // nothing is changed, saved or posted.
                        if ((Boolean) runTime.get("enable")) {
                            runTime.put("enable", false);
                        } else {
                            return;
                        }
                        // deviceId is added to the same map that is stored in the records and
                        // posted below.
                        runTime.put("deviceId", device.getDeviceId());
                        if (ReallinksEventBus.getProductInfo().getHost() != null) {
                            // In each list only the first record with this device id is updated;
                            // null lists are skipped.
                            ReallinksEventBus.getProductInfo().getHost().stream().filter(d -> d.getDeviceId().equals(device.getDeviceId())).findFirst().ifPresent(d -> {
                                d.addExpand("runtime", runTime);
                            });
                        }
                        if (ReallinksEventBus.getProductInfo().getFreshAir() != null) {
                            ReallinksEventBus.getProductInfo().getFreshAir().stream().filter(d -> d.getDeviceId().equals(device.getDeviceId())).findFirst().ifPresent(d -> {
                                d.addExpand("runtime", runTime);
                            });
                        }
                        if (ReallinksEventBus.getProductInfo().getHeatExchange() != null) {
                            ReallinksEventBus.getProductInfo().getHeatExchange().stream().filter(d -> d.getDeviceId().equals(device.getDeviceId())).findFirst().ifPresent(d -> {
                                d.addExpand("runtime", runTime);
                            });
                        }
                        if (ReallinksEventBus.getProductInfo().getTerminal() != null) {
                            ReallinksEventBus.getProductInfo().getTerminal().stream().filter(d -> d.getDeviceId().equals(device.getDeviceId())).findFirst().ifPresent(d -> {
                                d.addExpand("runtime", runTime);
                            });
                        }
                        if (ReallinksEventBus.getProductInfo().getSmartHome() != null) {
                            ReallinksEventBus.getProductInfo().getSmartHome().stream().filter(d -> d.getDeviceId().equals(device.getDeviceId())).findFirst().ifPresent(d -> {
                                d.addExpand("runtime", runTime);
                            });
                        }
                        if (ReallinksEventBus.getProductInfo().getSmartCar() != null) {
                            ReallinksEventBus.getProductInfo().getSmartCar().stream().filter(d -> d.getDeviceId().equals(device.getDeviceId())).findFirst().ifPresent(d -> {
                                d.addExpand("runtime", runTime);
                            });
                        }
                        if (ReallinksEventBus.getProductInfo().getOther() != null) {
                            ReallinksEventBus.getProductInfo().getOther().stream().filter(d -> d.getDeviceId().equals(device.getDeviceId())).findFirst().ifPresent(d -> {
                                d.addExpand("runtime", runTime);
                            });
                        }
                        if (ReallinksEventBus.getProductInfo().getSpray() != null) {
                            ReallinksEventBus.getProductInfo().getSpray().stream().filter(d -> d.getDeviceId().equals(device.getDeviceId())).findFirst().ifPresent(d -> {
                                d.addExpand("runtime", runTime);
                            });
                        }
                        // A save failure is only logged; the in-memory change and the message
                        // below still go out.
                        try {
                            ReallinksEventBus.getProductInfo().updateProductInfoToDisk();
                        } catch (Exception e) {
                            XLog.e("real device->" + device.getDeviceId() + " runtime failure, exception->", e);
                        }
                        // Announces the updated runtime as a deviceRuntimeSet update with a fresh
                        // timestamp and the NONE code.
                        EventBusUtil.post(OthersMessageReply.of("", String.valueOf(System.currentTimeMillis()), HVACError.NONE.code, "", "deviceRuntimeSet", "update", runTime));
                    });
                }
            });
        }
    }

    /**
     * Clears the flag and cancels without interrupting, so a pass already running finishes, sleep
     * included, before the loop sees the flag; if the start delay has not passed, the task never
     * runs. With no future nothing changes, not even the flag.
     */
    public void stop() {
        if (this.future != null) {
            this.state = false;
            this.future.cancel(false);
            this.future = null;
        }
    }

}
