package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.objectModel.IImmutableKeyedCollection

/**
 * The select fields of a reader, by position and by name.
 */
interface ISelectFieldCollection : IImmutableKeyedCollection<String, ISelectField>
