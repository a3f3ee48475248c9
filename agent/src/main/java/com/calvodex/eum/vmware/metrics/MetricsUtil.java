/*
 * Turns vSphere API objects into the agent's bean types through public static Function fields. The
 * event and task converters copy instance fields that share a name and have a compatible type,
 * using reflection. They gather those fields with the private scanner, which walks up the class
 * chain, and then fill derived values such as entity names, a location path and epoch times by
 * hand. The alarm converter reads each getter directly and substitutes defaults for nulls. None of
 * the converters keeps state between calls.
 */
package com.calvodex.eum.vmware.metrics;

import com.calvodex.eum.vmware.metrics.alarm.VMwareAlarmBean;
import com.calvodex.eum.vmware.metrics.events.VMwareEventBean;
import com.calvodex.eum.vmware.metrics.task.VMwareTaskInfoBean;
import com.vmware.vim25.AlarmState;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventDescriptionEventDetail;
import com.vmware.vim25.TaskInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public class MetricsUtil {

    /**
     * Analyzes target class and returns all its fields.
     *
     * The fields are key by field name and values are the field instance itself.
     *
     * @param object The target object whose class will be analyzed
     * @return all fields divided by field name
     * @throws NullPointerException if the object parameter is null
     */
    private static Map<String, Field> AnalyzeAndGetClassFields(Object object) {

        if (object == null) {
            throw new NullPointerException();
        }

        // A TreeMap keeps the names sorted, so the copy loops visit fields in alphabetical order.
        final Map<String, Field> map = new TreeMap<>();
        Class<?> current = object.getClass();

        // Walks from the concrete class up to, but not including, Object. A subclass field is
        // recorded first and a same-named superclass field is then ignored, so the most derived
        // declaration wins.
        while (current != Object.class) {
            for (Field field : current.getDeclaredFields()) {

                // Static fields are left out so that only per-instance state is copied.
                if (!Modifier.isStatic(field.getModifiers()) && !map.containsKey(field.getName())) {
                    map.put(field.getName(), field);
                }

            }
            current = current.getSuperclass();
        }

        return map;
    }
    
    public static List<EventDescriptionEventDetail> eventDescriptionEventDetails = null;
    public static List<ElementDescription> taskElementDescription = null;
    
    /**
     * Converts any Event subclass to a VMwareEventBean by copying the fields
     * whose names match and whose types are assignable; final target fields are skipped.
     */
    public static Function<Event, VMwareEventBean> vmwareEventToVMwareEventBean = new Function<Event, VMwareEventBean>() {
        @Override
        public VMwareEventBean apply(Event source) {
            final VMwareEventBean event = new VMwareEventBean();
            // Both classes are scanned again on every call; nothing is cached between conversions.
            final Map<String, Field> fromFields = AnalyzeAndGetClassFields(source);
            final Map<String, Field> toFields = AnalyzeAndGetClassFields(event);
            // Removes each source field that has no same-named field on the bean, so the loop only
            // sees names that both classes declare.
            fromFields.keySet().retainAll(toFields.keySet());
            for (Map.Entry<String, Field> fromFieldEntry : fromFields.entrySet()) {
                final String name = fromFieldEntry.getKey();
                final Field sourceField = fromFieldEntry.getValue();
                final Field targetField = toFields.get(name);
                // Copies only when the bean's field type can hold the source field's type. For
                // example, an Object target accepts any source, but an int target does not accept
                // an Integer source, so that bean field keeps its default.
                if (targetField.getType().isAssignableFrom(sourceField.getType())) {
                    sourceField.setAccessible(true);
                    // Final bean fields keep their own value and are never overwritten.
                    if (Modifier.isFinal(targetField.getModifiers())) {
                        continue;
                    }
                    targetField.setAccessible(true);
                    try {
                        // The reference is assigned, not duplicated, so the bean shares any
                        // mutable values, such as entity references, with the source event.
                        targetField.set(event, sourceField.get(source));
                    } catch (IllegalAccessException ex) {
                        // should never get here. because we already set accessible to true
                        throw new IllegalStateException("Can't access field!");
                    }
                }
            }
            
            if (event != null) {
                // Builds a path in the fixed order datacenter, compute resource, host, VM,
                // datastore. With datacenter DC1 and host h1 it reads DC1(datacenter)->h1(host).
                // Every level after the datacenter is prefixed with an arrow, so a host-only event
                // gives ->h1(host).
                StringBuilder heirarchy = new StringBuilder();
                if (event.getDatacenter() != null) {
                    event.setDataCenterName(event.getDatacenter().getName());
                    heirarchy.append(event.getDataCenterName());
                    heirarchy.append("(datacenter)");
                }
                if (event.getComputeResource() != null) {
                    event.setComputeResourceName(event.getComputeResource().getName());
                    heirarchy.append("->");
                    heirarchy.append(event.getComputeResourceName());
                    heirarchy.append("(computeResource)");
                }
                if (event.getHost() != null) {
                    event.setHostName(event.getHost().getName());
                    heirarchy.append("->");
                    heirarchy.append(event.getHostName());
                    heirarchy.append("(host)");
                }
                if (event.getVm() != null) {
                    event.setVmName(event.getVm().getName());
                    heirarchy.append("->");
                    heirarchy.append(event.getVmName());
                    heirarchy.append("(vm)");
                }
                if (event.getDs() != null) {
                    event.setDsName(event.getDs().getName());
                    heirarchy.append("->");
                    heirarchy.append(event.getDsName());
                    heirarchy.append("(datastore)");
                }
                // An event with none of the five references gets the literal path unknown.
                if(heirarchy.length() > 0) {
                    event.setHeirarchy(heirarchy.toString());
                } else {
                    event.setHeirarchy("unknown");
                }
            }
            
            // Instant.toString renders the moment as a UTC ISO-8601 string, which drops the source
            // zone; the next line therefore stores the zone offset separately.
            event.setCreatedTime(Instant.ofEpochMilli(source.getCreatedTime().toGregorianCalendar().getTimeInMillis()
            ).toString());
            event.setCreateTimeZoneOffset(source.getCreatedTime().getTimezone());
            // The simple name of the runtime Event subclass records which kind of event was
            // converted, because the bean is a single flat type.
            event.setEventClass(source.getClass().getSimpleName());
            
            return event;
        }
    };

    /**
     * Converts a TaskInfo to a VMwareTaskInfoBean by copying the fields
     * whose names match and whose types are assignable; final target fields are skipped.
     */
    public static Function<TaskInfo, VMwareTaskInfoBean> vmwareTaskInfoToVMwareTaskInfoBean = new Function<TaskInfo, VMwareTaskInfoBean>() {
        @Override
        public VMwareTaskInfoBean apply(TaskInfo source) {
            final VMwareTaskInfoBean task = new VMwareTaskInfoBean();
            final Map<String, Field> fromFields = AnalyzeAndGetClassFields(source);
            final Map<String, Field> toFields = AnalyzeAndGetClassFields(task);
            // Same matching and copy rules as the event converter: only shared names, assignable
            // types and non-final targets are copied.
            fromFields.keySet().retainAll(toFields.keySet());
            for (Map.Entry<String, Field> fromFieldEntry : fromFields.entrySet()) {
                final String name = fromFieldEntry.getKey();
                final Field sourceField = fromFieldEntry.getValue();
                final Field targetField = toFields.get(name);
                if (targetField.getType().isAssignableFrom(sourceField.getType())) {
                    sourceField.setAccessible(true);
                    if (Modifier.isFinal(targetField.getModifiers())) {
                        continue;
                    }
                    targetField.setAccessible(true);
                    try {
                        targetField.set(task, sourceField.get(source));
                    } catch (IllegalAccessException ex) {
                        // should never get here. because we already set accessible to true
                        throw new IllegalStateException("Can't access field!");
                    }
                }
            }
            
            // Runs after the copy, so a copied null or empty name is replaced by unknown.
            if(task.getName() == null || task.getName().isEmpty()) {
               task.setName("unknown"); 
            }
            
            // The entity and the three timestamps are set explicitly after the reflective pass;
            // the times are stored as epoch milliseconds obtained through GregorianCalendar.
            task.setEntity(source.getEntity());
            task.setStartTimeInMillis(source.getStartTime().toGregorianCalendar().getTimeInMillis());
            task.setQueueTimeInMillis(source.getQueueTime().toGregorianCalendar().getTimeInMillis());
            task.setCompleteTimeInMillis(source.getCompleteTime().toGregorianCalendar().getTimeInMillis());
            return task;
        }
    };
    
    /**
     * Converts an AlarmState to a VMwareAlarmBean, using defaults for missing values.
     */
    public static Function<AlarmState, VMwareAlarmBean> vmwareAlarmStateToVMwareAlarmBean = new Function<AlarmState, VMwareAlarmBean>() {

        @Override
        public VMwareAlarmBean apply(AlarmState alarmState) {
            VMwareAlarmBean alarm = new VMwareAlarmBean();

            // Missing alarm or entity references give null ids and a null type rather than
            // failing.
            alarm.setAlarmMorValue(alarmState.getAlarm() != null ? alarmState.getAlarm().getValue() : null);
            alarm.setEntityMorValue(alarmState.getEntity() != null ? alarmState.getEntity().getValue() : null);
            alarm.setEntityType(alarmState.getEntity() != null ? alarmState.getEntity().getType() : null);
            // A missing overall status becomes the string unknown.
            alarm.setOverallStatus(alarmState.getOverallStatus() != null ? alarmState.getOverallStatus().value() : "unknown");
            // Absent times map to 0 epoch milliseconds, so 0 means no time was recorded.
            alarm.setCreatedTimeInMillis(alarmState.getTime() != null ? alarmState.getTime().toGregorianCalendar().getTimeInMillis() : 0);
            // A null acknowledged flag counts as false; only a true Boolean gives true.
            alarm.setAcknowledged(alarmState.isAcknowledged() != null && alarmState.isAcknowledged() ? true : false);
            alarm.setAcknowledgedByUser(alarmState.getAcknowledgedByUser());
            alarm.setAcknowledgedTimeInMillis(alarmState.getAcknowledgedTime() != null ? alarmState.getAcknowledgedTime().toGregorianCalendar().getTimeInMillis() : 0);
            
            return alarm;
        }

    };
}
