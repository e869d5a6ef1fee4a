/*
 * Renders radar list entries in a RecyclerView, one row per entry, showing title, image, optional
 * goods code, time, type, remark and, when the entry has chart data, a line chart of its prices.
 * onCreateViewHolder inflates each row, and the ViewHolder applies the chart settings that every
 * row shares once. onBindViewHolder then fills in the entry's data and picks colors from its type.
 * Tapping a row passes its skip_class and link_urls to SkipUtil.skip. setData clears and refills
 * the same list object given to the constructor, so the caller's list changes too.
 */
package com.example.tanhuos.ui.radar

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.model.RadarListItem
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.SkipUtil
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

open class RadarPreviewListViewAdapter(private val context: Context, private val mValues:MutableList<RadarListItem>):
    RecyclerView.Adapter<RadarPreviewListViewAdapter.ViewHolder>(){

    /**
     * Holds the context captured at construction, so every row navigates through the adapter's
     * context rather than the view's.
     */
    private val itemClickListener = {item : RadarListItem ->
        SkipUtil.skip(item.skip_class,item.link_urls,context)
    }

    override fun onCreateViewHolder(parent: ViewGroup,viewType : Int) : ViewHolder{
        val view = LayoutInflater.from(parent.context).inflate(R.layout.radar_des_list_item,parent,false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item : RadarListItem = mValues[position]
        holder.titleTextView.text = item.title
        Glide.with(context)
            .load(item.img_url)
            .into(holder.imageView)
        // Both branches are needed because holders are recycled: a row without a goods code must
        // hide a code view that an earlier entry made visible. GONE also removes the space the
        // view would take.
        if (item.goods_code!=null){
            holder.codeTextView.text = item.goods_code
            holder.codeTextView.visibility = View.VISIBLE
        }else{
            holder.codeTextView.visibility = View.GONE
        }
        holder.timeTextView.text = item.search_time
        holder.typeTextView.text = item.type_name
        // A null or empty remark becomes "", which clears any text left over from a recycled row.
        holder.remarkTextView.text = if (item.remark!=null && item.remark.isNotEmpty())item.remark else ""
        // The click looks up mValues at the position captured when the row was bound, not at the
        // time of the tap.
        holder.itemView.clickWithTrigger {
            itemClickListener.invoke(mValues[position])
        }
        //图表
        if (item.chart_data != null){
            holder.chartView.visibility = View.VISIBLE
            //数据
            val entities = ArrayList<Entry>()
            // X values start at 1, so prices 10, 12 and 11 become the points (1,10), (2,12) and
            // (3,11). Each point also carries its source bean as its data object.
            for ((i, bean) in item.chart_data!!.withIndex()) {
                val entity = Entry((i + 1).toFloat(), bean.price.toFloat(), bean)
                entities.add(entity)
            }
            // Radar id "119" uses a fixed 30-minute label. Any other entry counts its points, so 5
            // points with chartSize 42 give "近5笔(42码)交易价格趋势 单位:元".
            val lineDataSet : LineDataSet = if (item.radar_id=="119")
                LineDataSet(entities, "近30分钟(${item.chartSize}码)价格趋势 单位:元")
            else
                LineDataSet(entities, "近${item.chart_data!!.size}笔(${item.chartSize}码)交易价格趋势 单位:元")
            lineDataSet.setDrawValues(false)
            lineDataSet.setDrawFilled(true)
            lineDataSet.setDrawCircles(false)
            lineDataSet.highlightLineWidth = 1f
            lineDataSet.setDrawHorizontalHighlightIndicator(false)
            lineDataSet.setDrawCircleHole(false)
            // The type text decides the style. A name with 涨 gets chartColor3 and marker type 3.
            // Otherwise a name with 跌 gets chartColor2 and type 2. Any other name gets chartColor1
            // and type 1. Because 涨 is checked first, a name containing both characters counts as
            // 涨. Every branch restyles the type label so recycled rows don't keep colors from an
            // earlier entry.
            val markerType:Int
            if (item.type_name.contains("涨")){
                lineDataSet.highlightColor = context.resources.getColor(R.color.chartColor3)
                lineDataSet.color = context.resources.getColor(R.color.chartColor3)
                lineDataSet.fillDrawable = context.resources.getDrawable(R.drawable.radar_chart_fill_3)
                holder.typeTextView.background = context.resources.getDrawable(R.drawable.radar_his_type_shap)
                holder.typeTextView.setTextColor(context.resources.getColor(R.color.RedColor))
                markerType = 3
            }else if (item.type_name.contains("跌")){
                lineDataSet.highlightColor = context.resources.getColor(R.color.chartColor2)
                lineDataSet.color = context.resources.getColor(R.color.chartColor2)
                lineDataSet.fillDrawable = context.resources.getDrawable(R.drawable.radar_chart_fill_2)
                holder.typeTextView.setTextColor(context.resources.getColor(R.color.chartColor2))
                holder.typeTextView.background = context.resources.getDrawable(R.drawable.radar_his_price_shap)
                markerType = 2
            }else{
                lineDataSet.highlightColor = context.resources.getColor(R.color.chartColor1)
                lineDataSet.color = context.resources.getColor(R.color.chartColor1)
                holder.typeTextView.setTextColor(context.resources.getColor(R.color.RedColor))
                holder.typeTextView.background = context.resources.getDrawable(R.drawable.radar_his_type_shap)
                lineDataSet.fillDrawable = context.resources.getDrawable(R.drawable.radar_chart_fill_1)
                markerType = 1
            }

            // A new marker view is made on each bind, using the marker type chosen above.
            val markerView = DewuMarkerView(context, R.layout.marker_view, markerType)
            holder.chartView.marker = markerView
            val dataSets = arrayListOf<ILineDataSet>(lineDataSet)
            val lineData = LineData(dataSets)
            holder.chartView.data = lineData

            //x轴
            val xAxis = holder.chartView.xAxis
            // Labels sit below the chart and are formatted by RadarPreviewXAxisFormatter. Grid
            // lines are dashed, with 10-unit dashes and 10-unit gaps.
            xAxis.apply {
                setDrawAxisLine(true)
                setDrawGridLines(true) // 是否绘制网格线
                setDrawLabels(true)
                this.position = XAxis.XAxisPosition.BOTTOM //设置x轴数据在底部x
                setAvoidFirstLastClipping(true)
                enableGridDashedLine(10f, 10f, 10f)
                valueFormatter = RadarPreviewXAxisFormatter()
            }
            //y轴
            val yAxis = holder.chartView.axisRight
            // Only the left y-axis is drawn. Its spaceTop of 35 adds headroom above the highest
            // price, as a percent of the axis range.
            yAxis.isEnabled = false
            val yAxisLeft = holder.chartView.axisLeft
            yAxisLeft.apply {
                spaceTop = 35f
                enableGridDashedLine(10f, 10f, 10f)
            }
        }else{
            // Entries without chart data hide the chart entirely.
            holder.chartView.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView:View):RecyclerView.ViewHolder(mView){
        val timeTextView = mView.findViewById<TextView>(R.id.radar_his_time)
        val titleTextView = mView.findViewById<TextView>(R.id.radar_his_title)
        val typeTextView = mView.findViewById<TextView>(R.id.radar_his_type)
        val codeTextView = mView.findViewById<TextView>(R.id.radar_hist_code)
        val remarkTextView = mView.findViewById<TextView>(R.id.radar_his_remark)
        val imageView = mView.findViewById<ImageView>(R.id.radar_his_image)
        val chartView = mView.findViewById<LineChart>(R.id.radar_list_item_chart)
        /**
         * Runs once per holder rather than on every bind. Drag, scale and double-tap zoom are off,
         * but touch stays on so a tap can still highlight a point and show the marker.
         */
        init {
            //图表
            val description = chartView.description
            description.isEnabled = false
            chartView.isDragEnabled = false//是否可以拖拽
            chartView.setScaleEnabled(false)// 是否可以缩放 x和y轴, 默认是true
            chartView.isDoubleTapToZoomEnabled = false
            chartView.setDrawGridBackground(true)
            //标签说明
            val legend = chartView.legend
            legend.form = Legend.LegendForm.CIRCLE// 设置标签显示状态为圆形
            legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
            chartView.setTouchEnabled(true)
            chartView.setGridBackgroundColor(context.resources.getColor(R.color.backgroundColor))

        }
    }

    /**
     * Replaces every entry and redraws all rows, since notifyDataSetChanged reports no finer
     * change.
     */
    fun setData(data:ArrayList<RadarListItem>) {
        mValues.clear()
        mValues.addAll(data)
        notifyDataSetChanged()
    }
}
