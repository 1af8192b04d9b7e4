/*
 * SAX handler that turns recoverable and fatal parse errors into thrown exceptions, so any parse
 * problem aborts parsing, while warnings keep DefaultHandler's behavior.
 */
package shop.narutoonline.red.android.cast;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class StrictErrorHandler extends DefaultHandler {
  @Override
  public final void error(SAXParseException exception) throws SAXParseException {
    throw exception;
  }

  @Override
  public final void fatalError(SAXParseException exception) throws SAXParseException {
    throw exception;
  }
}
