package pt.bratevex.dif.model.dataset;

/**
 * A data set backed by a data source. JSON answers leave data sets out.
 */
public interface IDataSet {

}
