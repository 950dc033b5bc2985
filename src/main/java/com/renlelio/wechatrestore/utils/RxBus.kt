/*
 * Process-wide event bus. post pushes objects into one serialized PublishSubject, which replays
 * nothing to late subscribers, and toObservable filters the stream by class.
 */
package com.renlelio.wechatrestore.utils

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * RxBus实现类
 */
object RxBus {

    private val mBus: Subject<Any> by lazy { PublishSubject.create<Any>().toSerialized() }
    fun post(any:Any){
        mBus.onNext(any)
    }
    fun <T> toObservable(tClass:Class<T>): Observable<T>{
        return mBus.ofType(tClass)
    }

}
