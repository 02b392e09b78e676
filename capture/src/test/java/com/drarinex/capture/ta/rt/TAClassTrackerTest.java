/*
 * Tests how a class tracker decides what to instrument. The tracker is told about a class (its
 * name, a boolean and its interfaces), then the class annotations, then each method and that
 * method's annotations. After these calls it answers whether the class and the current method
 * should be instrumented. Configurations come either from properties or from the five-argument
 * TATestConfig constructor. The composite tracker and the rejecting tracker are checked against
 * the same calls.
 */
package com.drarinex.capture.ta.rt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/**
 * The class trackers and the TATestConfig regexes that choose test classes and methods.
 */
public class TAClassTrackerTest {
    private static final String[] NONE = new String[0];

    /**
     * With these properties, class names must match ".*Test" in full, methods need the
     * org/junit/Test annotation, and "expected" is the field that names an expected exception.
     */
    private static TAClassTracker junit4() {
        Properties p = new Properties();
        p.setProperty("drarinex.test.class.regex", ".*Test");
        p.setProperty("drarinex.test.method.annotation.regex", "org/junit/Test");
        p.setProperty("drarinex.test.method.annotation.expected.field.regex", "expected");
        return new TASingleClassTrackerImpl(new TAPropertiesTestConfig(p));
    }

    @Test
    public void methodsOfMatchingClassesNeedTheMethodAnnotation() {
        TAClassTracker t = junit4();
        t.visitClass("lib/CalcTest", false, new String[] {"java/io/Serializable"});
        assertTrue(t.tryInstrumentingClass());
        t.visitMethod("testAdd", false, false);
        assertTrue(t.tryInstrumentingMethod());
        // The method passes the name check, but instrumentMethod stays false until the required
        // annotation is visited. A non-matching annotation such as org/junit/Before leaves it
        // false.
        assertFalse(t.instrumentMethod());
        t.visitMethodAnnotation("org/junit/Before");
        assertFalse(t.instrumentMethod());
        t.visitMethodAnnotation("org/junit/Test");
        assertTrue(t.instrumentMethod());
        // With its third argument true, the method is refused.
        t.visitMethod("<init>", false, true);
        assertFalse(t.tryInstrumentingMethod());
        // With its second argument true, the method is refused as well.
        t.visitMethod("run", true, false);
        assertFalse(t.tryInstrumentingMethod());
        assertTrue(t.isExpectedExceptionAnnotationField("expected"));
        assertFalse(t.isExpectedExceptionAnnotationField("timeout"));
    }

    @Test
    public void classesAreRejectedByWholeNameInterfacesAndMarkers() {
        TAClassTracker t = junit4();
        t.visitClass("lib/CalcTestHelper", false, NONE);
        // "lib/CalcTestHelper" does not end in "Test", so ".*Test" cannot match the whole string.
        // The leading ".*" is what lets the slash package prefix match.
        assertFalse("the regex must match the whole name", t.tryInstrumentingClass());
        t = junit4();
        // With visitClass's second argument true, the class is refused even though its name
        // matches.
        t.visitClass("lib/CalcTest", true, NONE);
        assertFalse(t.tryInstrumentingClass());
        t = junit4();
        // Implementing the Instrumented interface refuses the class.
        t.visitClass("lib/CalcTest", false, new String[] {"com/drarinex/capture/ta/rt/Instrumented"});
        assertFalse(t.tryInstrumentingClass());
        t = junit4();
        // The marker interface's name must match exactly. An interface whose name merely begins
        // with DoNotInstrument has no effect.
        t.visitClass("lib/CalcTest", false, new String[] {"com/drarinex/capture/ta/rt/DoNotInstrumentX"});
        assertTrue(t.tryInstrumentingClass());
        // The class carrying the DoNotInstrument marker leaves the tracker refusing, and the next
        // visitClass on that same tracker does not reset it.
        t.visitClass("lib/OtherTest", false, new String[] {"com/drarinex/capture/ta/rt/DoNotInstrument"});
        t.visitClass("lib/CalcTest", false, NONE);
        assertFalse("a rejection sticks", t.tryInstrumentingClass());
    }

    @Test
    public void classAnnotationGatesMethodsAndNullRegexesAcceptAnyName() {
        // Passing null as the class-name regex accepts any class name. Methods must match
        // "test.*", and the class must carry RunWith before any method is accepted. The remaining
        // two arguments are null.
        TAClassTracker t = new TASingleClassTrackerImpl(
                new TATestConfig(null, "test.*", "org/junit/runner/RunWith", null, null));
        t.visitClass("any/Name", false, NONE);
        assertTrue(t.tryInstrumentingClass());
        t.visitMethod("testX", false, false);
        // The class annotation has not been visited yet, so no method is accepted.
        assertFalse(t.tryInstrumentingMethod());
        t.visitClassAnnotation("org/junit/runner/RunWith");
        // The method is visited again after the annotation, so the tracker judges it with the
        // class annotation now known.
        t.visitMethod("testX", false, false);
        assertTrue("no method annotation regex: the name is enough", t.instrumentMethod());
        t.visitMethod("helper", false, false);
        // "helper" does not match "test.*".
        assertFalse(t.tryInstrumentingMethod());
        // A null last argument means no field is treated as the expected-exception field.
        assertFalse(t.isExpectedExceptionAnnotationField("expected"));
    }

    @Test
    public void compositeIsTheDisjunctionAndRejectingSaysNo() {
        // This tracker accepts classes ending in "Spec", puts no condition on methods, and treats
        // "thrown" as the expected-exception field.
        TAClassTracker spec = new TASingleClassTrackerImpl(new TATestConfig(".*Spec", null, null, null, "thrown"));
        // The composite says yes when either tracker does. Here the junit4 tracker refuses
        // "lib/CalcSpec" and its method, while spec accepts both.
        TAClassTracker t = new TACompositeClassTrackerImpl(junit4(), spec);
        t.visitClass("lib/CalcSpec", false, NONE);
        assertTrue(t.tryInstrumentingClass());
        t.visitMethod("works", false, false);
        assertTrue(t.instrumentMethod());
        // Field names are accepted from both configurations.
        assertTrue(t.isExpectedExceptionAnnotationField("expected"));
        assertTrue(t.isExpectedExceptionAnnotationField("thrown"));

        // The rejecting tracker answers no to every question, even for a class, method and
        // annotation that junit4 would accept.
        TAClassTracker r = new TARejectingClassTracker();
        r.visitClass("lib/CalcTest", false, NONE);
        r.visitMethod("testAdd", false, false);
        r.visitMethodAnnotation("org/junit/Test");
        assertFalse(r.tryInstrumentingClass() || r.tryInstrumentingMethod() || r.instrumentMethod()
                || r.isExpectedExceptionAnnotationField("expected"));
    }
}
