/*
 * Renders a slider tag as one HTML range input whose name and id are both the slider's name. Text
 * attributes are HTML-encoded, while the bounds go through number so whole values print without a
 * fraction.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.runtime.CFPage;
import coldfusion.tagext.html.form.SliderTag;

import jakarta.servlet.jsp.PageContext;

import java.io.IOException;
import java.io.Writer;

/** An HTML slider: an input of type range with the slider's bounds, step and value. */
public class AjaxSliderHelper {
	private final SliderTag slider;

	public AjaxSliderHelper(SliderTag slider, PageContext pageContext) {
		this.slider = slider;
	}

	public String getDivId() {
		return "cfslider" + slider.getName();
	}

	public String getStyle() {
		return AjaxUtils.sizeStyle(slider.getWidth(), slider.getHeight());
	}

	/** A slider without a value starts at its minimum. */
	public void generate(Writer out) throws IOException {
		// Both null and empty count as missing, so an empty value attribute is replaced before it
		// is written.
		if (slider.getValue() == null || slider.getValue().isEmpty())
			slider.setDefValue();
		StringBuilder html = new StringBuilder("<input type=\"range\" name=\"").append(slider.getName()).append("\" id=\"").append(slider.getName())
				.append("\" min=\"").append(number(slider.getMin())).append("\" max=\"").append(number(slider.getMax()))
				.append("\" value=\"").append(CFPage.EncodeForHTML(slider.getValue())).append('"');
		if (slider.getIncrement() != null)
			html.append(" step=\"").append(CFPage.EncodeForHTML(slider.getIncrement())).append('"');
		if (slider.getOnChange() != null)
			html.append(" onchange=\"").append(CFPage.EncodeForHTML(slider.getOnChange())).append('"');
		// The drag handler goes on oninput, which fires while the thumb moves, whereas onchange
		// fires once it is released.
		if (slider.getOnDrag() != null)
			html.append(" oninput=\"").append(CFPage.EncodeForHTML(slider.getOnDrag())).append('"');
		out.write(html.append(">\n").toString());
	}

	/**
	 * Whole values drop the fraction: 5.0 gives "5", while 2.5 stays "2.5".
	 */
	private static String number(Double d) {
		return d == Math.rint(d) ? String.valueOf(d.longValue()) : d.toString();
	}
}
