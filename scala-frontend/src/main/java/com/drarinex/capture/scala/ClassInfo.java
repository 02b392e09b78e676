/*
 * Wraps one emitted class object and forwards additions to it, using local sets and maps so that
 * each method, parent, singleton and named field reaches the emitted class only once. Static and
 * instance fields are deduplicated by name alone, not by type or flags. Instance fields take
 * consecutive indices and offsets from counters kept here, so their layout follows the order in
 * which they are first registered.
 */
package com.drarinex.capture.scala;

import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.TU_LANG;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.fe_global_variable_t;
import FrontierAPISwig.field_t;
import FrontierAPISwig.pointer_type_t;
import FrontierAPISwig.scalar_type_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.vector_annotation_t;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ClassInfo {

    private fe_class_type_t drarinexClass;
    private Set<fe_function_t> methods = new HashSet<>();
    private Set<fe_class_type_t> parents = new HashSet<>();
    private Optional<fe_global_variable_t> singleton = Optional.empty();
    private Map<String, field_t> instanceFields = new LinkedHashMap<>();
    private Map<String, fe_global_variable_t> staticFields = new HashMap<>();
    /**
     * Next index and next offset for an instance field; both only grow, and only
     * addInstanceFieldIfAbsent advances them.
     */
    private int fieldIndex = 0;
    private int fieldOffset = 0;

    public ClassInfo(fe_class_type_t drarinexClass) {
        this.drarinexClass = drarinexClass;
    }

    /**
     * Only the first singleton is kept and registered as a static field; later calls do nothing,
     * even when they pass a different object.
     */
    public void addSingletonIfAbsent(fe_global_variable_t singleton) {
        if (!this.singleton.isPresent()) {
            this.singleton = Optional.of(singleton);
            drarinexClass.addStaticField(singleton);
        }
    }

    public void addMethodIfAbsent(fe_function_t method) {
        addMethodIfAbsent(method, null);
    }

    public void addMethodIfAbsent(fe_function_t method, vector_annotation_t annotations) {
        if (!methods.contains(method)) {
            methods.add(method);
            drarinexClass.addMethod(method, annotations);
        }
    }

    public void addParentIfAbsent(fe_class_type_t parent) {
        if (!parents.contains(parent)) {
            parents.add(parent);
            drarinexClass.addSimpleParent(parent.asclass_or_instantiation_ptr());
        }
    }

    public fe_global_variable_t addStaticFieldIfAbsent( //
            EmitSourceRegion loc, //
            String name, //
            type_t type, //
            int flags, //
            int visibility, //
            vector_annotation_t annotations //
    ) {
        // Keyed by name alone: a second call with the same name returns the field created first
        // and ignores the new location, type, flags and annotations.
        return staticFields.computeIfAbsent(name, fieldName -> drarinexClass.addStaticField( //
                TU_LANG.TU_LANG_SCALA, //
                loc, //
                flags, //
                visibility, //
                name, //
                type, //
                annotations //
        ));
    }

    public field_t addInstanceFieldIfAbsent( //
            EmitSourceRegion loc, //
            String name, //
            type_t type, //
            int flags, //
            int visibility, //
            vector_annotation_t annotations //
    ) {
        // Example: registering x with a type of size 4 and then y gives x index 0 at offset 0 and
        // y index 1 at offset 4; offsets are packed with no alignment padding.
        return instanceFields.computeIfAbsent(name, fieldName -> {
            field_t f = drarinexClass.addField( //
                    loc, //
                    flags, //
                    visibility, //
                    fieldName, //
                    fieldIndex++, //
                    type, //
                    false, //
                    field_t.not_a_bit_field, //
                    fieldOffset, //
                    0L, //
                    false, //
                    null, //
                    annotations);
            // The offset advances only after addField has taken the current value, so each field
            // starts where the previous one ended.
            fieldOffset += getScalaTypeSize(type);
            return f;
        });
    }

    public List<field_t> getInstanceFields() {
        // Returns a fresh list in registration order, so a caller that changes it leaves this
        // object's map untouched.
        return new ArrayList<>(instanceFields.values());
    }

    /**
     * Only scalar and pointer types have a size here; any other kind raises
     * IllegalArgumentException, which propagates out of computeIfAbsent and leaves no map entry
     * for that name.
     */
    private int getScalaTypeSize(type_t type) {
        scalar_type_t scalarType = type.ifscalar_type_tC();
        if (scalarType != null)
            return scalarType.get_type_size().intValue();

        pointer_type_t pointerType = type.ifpointer_type_tC();
        if (pointerType != null)
            return pointerType.get_type_size().intValue();

        throw new IllegalArgumentException("Unexpected Scala type: " + type.kindName());
    }

    public boolean hasInstanceField(String field) {
        return instanceFields.containsKey(field);
    }
}
