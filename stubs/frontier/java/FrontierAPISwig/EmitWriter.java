// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Writes one translation unit as plain text to <emit>/translation-units/<absolute source path>.ast:
 * its files, classes, functions with their statement trees, globals, references and xrefs.
 */
final class EmitWriter {
  static final String DIR = "translation-units";

  private final PrintWriter out;

  private EmitWriter(PrintWriter out) {
    this.out = out;
  }

  /** A unit already in the emit is replaced only with force. */
  static void write(Path emitDir, TranslationUnit tu, Long invocId, boolean force) throws IOException {
    Path source = Paths.get(tu.primaryFile.fileName).toAbsolutePath().normalize();
    Path file = emitDir.resolve(DIR).resolve(source.getRoot().relativize(source) + ".ast");
    if (Files.exists(file) && !force) {
      System.out.println("Translation unit " + source + " is already in the emit; --force replaces it");
      return;
    }
    StringWriter text = new StringWriter();
    new EmitWriter(new PrintWriter(text)).unit(tu, invocId);
    Files.createDirectories(file.getParent());
    Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
  }

  private void unit(TranslationUnit tu, Long invocId) {
    out.println("translation_unit " + tu.primaryFile.fileName);
    out.println("language " + Names.of(TU_LANG.class, tu.lang));
    out.println("invocation " + (invocId == null ? "-" : invocId));
    out.println("package " + tu.primaryFile.packageName);
    out.println("encoding " + tu.primaryFile.encoding);
    for (InputFile f : tu.sourceFiles) {
      out.println("source_file " + f.fileName);
    }
    out.println("failure " + tu.isFailure);
    out.println("recoverable_errors " + tu.hadRecoverableErrors);
    for (fe_class_type_t c : tu.classes) {
      classType(c, tu.classDefinitions.contains(c));
    }
    for (fe_function_t f : tu.functions) {
      function(f);
    }
    for (fe_global_variable_t g : tu.globals) {
      out.println("global " + variable(g) + " access=" + Names.of(AccessKeyword.class, g.access) + " flags="
          + Names.flags(g.declFlags) + " @" + g.loc);
      node("decl", g.decl, 1);
    }
    refs("function_reference", tu.functionReferences);
    refs("global_reference", tu.globalReferences);
    refs("field_reference", tu.fieldReferences);
    for (String xref : tu.xrefs) {
      out.println("xref " + xref);
    }
    out.flush();
  }

  private void classType(fe_class_type_t c, boolean definition) {
    out.println((definition ? "class " : "class_reference ") + c.name + " key=" + Names.of(ClassKey.class, c.classKey)
        + " access=" + Names.of(AccessKeyword.class, c.access) + " flags=" + Names.flags(c.declFlags) + " @" + c.loc);
    if (c.is_array_class()) {
      out.println("  element " + c.getArrayElement() + " dims=" + c.arrayDims);
    }
    for (fe_class_type_t parent : c.parents) {
      out.println("  parent " + parent.name);
    }
    node("annotations", c.annotations, 1);
    for (fe_global_variable_t g : c.staticFields) {
      out.println("  static_field " + variable(g));
    }
    for (field_t f : c.fields) {
      out.println("  field " + variable(f) + " index=" + f.index + " offset=" + f.offset + " access="
          + Names.of(AccessKeyword.class, f.access) + " flags=" + Names.flags(f.declFlags));
    }
    for (fe_function_t m : c.methods) {
      out.println("  method " + m.name);
    }
  }

  private void function(fe_function_t f) {
    out.println("function " + f + " : " + f.type + " access=" + Names.of(AccessKeyword.class, f.access) + " flags="
        + Names.flags(f.declFlags) + (f.isCtor ? " ctor" : "") + " @" + f.loc);
    for (parameter_t p : f.params) {
      out.println("  param " + variable(p));
    }
    if (f.inits != null) {
      node("inits", f.inits, 1);
    }
    if (f.body == null) {
      out.println("  no_body");
    } else {
      node("body", f.body, 1);
    }
  }

  private void refs(String what, Collection<?> symbols) {
    for (Object s : symbols) {
      out.println(what + " " + s);
    }
  }

  private static String variable(symbol_t v) {
    return v.name + " : " + v.type;
  }

  private static boolean isTree(Object v) {
    return v instanceof Expression || v instanceof Statement || v instanceof PatternAST || v instanceof Initializer
        || v instanceof CtorInit || v instanceof Condition || v instanceof BoxData || v instanceof NewInfo
        || v instanceof Declaration || v instanceof FV_decl || v instanceof Handler || v instanceof Annotation
        || v instanceof AnnotationPair;
  }

  /** Lists, and the library's vectors, by their elements. */
  private static List<?> elements(Object v) {
    if (v instanceof vector_type_t) {
      return ((vector_type_t) v).elements;
    }
    if (v instanceof vector_annotation_t) {
      return ((vector_annotation_t) v).elements;
    }
    if (v instanceof AnnotationPairArenaVec) {
      return ((AnnotationPairArenaVec) v).elements;
    }
    return v instanceof List ? (List<?>) v : null;
  }

  /**
   * A tree node on one line with its plain fields, then its subtrees indented below it. A goto names
   * its label, which may enclose it.
   */
  private void node(String label, Object v, int depth) {
    if (v == null) {
      return;
    }
    String indent = new String(new char[2 * depth]).replace('\0', ' ');
    List<?> list = elements(v);
    if (list != null) {
      out.println(indent + label + ":");
      for (Object element : list) {
        node(null, element, depth + 1);
      }
      return;
    }
    StringBuilder line = new StringBuilder(indent).append(label == null ? "" : label + ": ")
        .append(v.getClass().getSimpleName());
    List<Object[]> children = new ArrayList<>();
    for (Field field : fields(v.getClass())) {
      Object value;
      try {
        value = field.get(v);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
      List<?> values = elements(value);
      if (value == null || Boolean.FALSE.equals(value)) {
        continue;
      } else if (value instanceof EmitSourceRegion) {
        line.append(" @").append(value);
      } else if (isTree(value) && !(v instanceof S_goto) || values != null && values.stream().anyMatch(EmitWriter::isTree)) {
        children.add(new Object[] {field.getName(), value});
      } else if (values != null) {
        line.append(' ').append(field.getName()).append('=')
            .append(values.stream().map(String::valueOf).collect(Collectors.joining(", ", "[", "]")));
      } else {
        line.append(' ').append(field.getName()).append('=').append(inline(value, v instanceof E_stringLit));
      }
    }
    out.println(line);
    for (Object[] child : children) {
      node((String) child[0], child[1], depth + 1);
    }
  }

  private static String inline(Object value, boolean quote) {
    if (value instanceof S_label) {
      return ((S_label) value).name;
    }
    if (quote && value instanceof String) {
      return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }
    return String.valueOf(value);
  }

  private static List<Field> fields(Class<?> c) {
    List<Field> fields = c.getSuperclass() == null ? new ArrayList<>() : fields(c.getSuperclass());
    for (Field field : c.getDeclaredFields()) {
      if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
        field.setAccessible(true);
        fields.add(field);
      }
    }
    return fields;
  }
}
