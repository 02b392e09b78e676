// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class InputFile {
  final String fileName;
  final String packageName;
  final String encoding;
  final String contents;

  private InputFile(String fileName, String packageName, String encoding, String contents) {
    this.fileName = fileName;
    this.packageName = packageName;
    this.encoding = encoding;
    this.contents = contents;
  }

  public static InputFile create(String fileName, String packageName, int fileKind, int fileOrigin, boolean b,
      String icuEncoding, String s, String contents) {
    return new InputFile(fileName, packageName, icuEncoding, contents);
  }

  public String getFileNameStr() {
    return fileName;
  }
}
