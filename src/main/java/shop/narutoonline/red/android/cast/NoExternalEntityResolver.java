/*
 * SAX entity resolver that throws for every external entity or DTD lookup, so parsing fails
 * instead of fetching outside content.
 */
package shop.narutoonline.red.android.cast;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class NoExternalEntityResolver implements EntityResolver {
  @Override
  public final InputSource resolveEntity(String publicId, String systemId) throws SAXException {
    throw new SAXException("External XML is disabled");
  }
}
