// Stand-in for the parser of a small path-rule XML parser library that no registry serves: it reads
// a document with Android's XmlPullParser and hands each rule (see Rule) the events at its location
// path, "/"-joined element names from the root, a namespaced one written [namespaceURI]localName.
package xmlrules;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RuleParser<T>
{
  /** Rules by location path, each list in the order the rules were given. */
  private final Map<String, List<Rule<T>>> rules = new HashMap<>();

  public RuleParser(List<Rule<T>> ruleList)
  {
    for (Rule<T> rule : ruleList) {
      rules.computeIfAbsent(rule.locationPath(), k -> new ArrayList<>()).add(rule);
    }
  }

  public void parse(InputStream in, T userObject) throws XmlPullParserException, IOException
  {
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(in, null);
    ArrayList<String> paths = new ArrayList<>();
    paths.add("");
    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      String path = paths.get(paths.size() - 1);
      if (event == XmlPullParser.START_TAG) {
        String namespace = parser.getNamespace();
        path += "/" + (namespace.isEmpty() ? "" : "[" + namespace + "]") + parser.getName();
        paths.add(path);
      }
      List<Rule<T>> matching = rules.get(path);
      if (event == XmlPullParser.END_TAG) {
        paths.remove(paths.size() - 1);
      }
      if (matching == null) {
        continue;
      }
      for (Rule<T> rule : matching) {
        if (rule.type() == Rule.Type.TAG && event != XmlPullParser.TEXT) {
          rule.handleTag(event == XmlPullParser.START_TAG, userObject);
        } else if (rule.type() == Rule.Type.CHARACTER && event == XmlPullParser.TEXT && !parser.getText().trim().isEmpty()) {
          rule.handleText(parser.getText(), userObject);
        } else if (rule.type() == Rule.Type.ATTRIBUTE && event == XmlPullParser.START_TAG) {
          String[] names = rule.attributeNames();
          for (int i = 0; i < names.length; i++) {
            rule.handleAttribute(i, parser.getAttributeValue(null, names[i]), userObject);
          }
        }
      }
    }
  }
}
