/*
 * JAXB model of a reportlist root whose repeated report elements fill the list. The list starts
 * empty, so a root without reports gives an empty list.
 */
package ch.schiller.updater.model.report;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reportlist")
@XmlAccessorType(XmlAccessType.FIELD)
public class Reportlist {

	@XmlElement(name = "report")
	private List<Report> reports = new ArrayList<>();

	/**
	 * @return the reports of the list
	 */
	public List<Report> getReports() {
		return reports;
	}
}
